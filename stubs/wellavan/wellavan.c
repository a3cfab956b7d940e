/*
 * wellavan.c - a stand-in for the native WellaVan engine, written for this project.
 *
 * It implements, through JNI, the natives of WellaVan.Model that the program calls: it parses
 * the model text (one statement a line) into expression trees, sorts parameters from computed
 * variables, and integrates the state variables with Euler, RK2, RK4 or an adaptive RK4
 * (step doubling).
 */
#include <jni.h>
#include <ctype.h>
#include <math.h>
#include <setjmp.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { K_NONE, K_RESV, K_PARAM, K_VAR, K_STATE };                 /* symbol kinds */
enum { N_NUM, N_SYM, N_NEG, N_ADD, N_SUB, N_MUL, N_DIV, N_POW, N_FN }; /* node kinds */
enum { R_TIME, R_START, R_STOP, R_DT, R_DTMIN, R_DTMAX, R_DTOUT, R_TOL, R_ROOTTOL, NRESV };

static const char *resv_name[NRESV] = { "TIME", "STARTTIME", "STOPTIME", "DT", "DTMIN",
	"DTMAX", "DTOUT", "TOLERANCE", "ROOTTOL" };
static const double resv_dfl[NRESV] = { 0, 0, 10, 0.02, 1e-6, 1, 0, 0.01, 0.001 };
static const char *fn_name[] = { "SIN", "COS", "TAN", "EXP", "LOGN", "LOG10", "SQRT", "ABS" };
#define NFN 8
static const char *meth_key[] = { "Euler", "RK2", "RK4", "Auto" };
static const char *meth_menu[] = { "Euler", "Runge-Kutta 2", "Runge-Kutta 4", "Auto-stepsize" };
#define NMETH 4
#define NGRID 100          /* nullcline grid cells along each axis */
#define MAXSTEPS 100000000L

typedef struct { int op, fn, a, b; double v; } Node;

typedef struct {
	char *name;
	int kind, line;          /* line of first appearance */
	int eq, deq, ieq;        /* nodes of "name = ", "d/dt(name) = ", "INIT name = "; -1 none */
	int eqline, ieqline;
	double p, dfl;           /* current and equations' parameter value (start value of a state) */
	int over;                /* state: start value set by setparam */
	int mark;                /* sorting: 1 visiting, 2 done */
} Sym;

typedef struct {
	Sym *sym; int nsym, capsym;
	Node *node; int nnode, capnode;
	int *defs, ndefs;        /* symbols with "name = expr", in order of definition */
	int *order, norder;      /* the same, sorted so that each comes after what it uses */
	int *states, nstate;
	double *val;             /* current value of every symbol */
	int compiled, omethod, method;
	int *vlist, nv;          /* the last run's symbols */
	double *data; long nrows, caprows;
	char err[512];
} M;

typedef struct { M *m; const char *p; int line, depth; jmp_buf jb; } P;

/* ---------- model memory ---------- */

static void clear_model(M *m)
{
	int i;
	for (i = 0; i < m->nsym; i++) free(m->sym[i].name);
	free(m->sym); free(m->node); free(m->defs); free(m->order); free(m->states);
	free(m->val); free(m->vlist); free(m->data);
	m->sym = NULL; m->node = NULL; m->defs = m->order = m->states = m->vlist = NULL;
	m->val = m->data = NULL;
	m->nsym = m->capsym = m->nnode = m->capnode = m->ndefs = m->norder = m->nstate = 0;
	m->nv = 0; m->nrows = m->caprows = 0; m->compiled = 0;
}

static int eqi(const char *a, const char *b)
{
	while (*a && tolower((unsigned char)*a) == tolower((unsigned char)*b)) a++, b++;
	return *a == 0 && *b == 0;
}

/* ---------- parser ---------- */

static void fail(P *s, int line, const char *fmt, ...)
{
	va_list ap;
	int n = snprintf(s->m->err, sizeof s->m->err, "line %d: ", line);
	va_start(ap, fmt);
	vsnprintf(s->m->err + n, sizeof s->m->err - n, fmt, ap);
	va_end(ap);
	longjmp(s->jb, 1);
}

static void *grow(P *s, void *p, int n)
{
	void *q = realloc(p, n > 0 ? n : 1);
	if (!q) fail(s, s->line, "out of memory");
	return q;
}

static int addsym(P *s, const char *name)
{
	M *m = s->m;
	Sym *y;
	int i;
	for (i = 0; i < m->nsym; i++)
		if (strcmp(m->sym[i].name, name) == 0) return i;
	if (m->nsym == m->capsym) {
		m->capsym = m->capsym ? 2 * m->capsym : 32;
		m->sym = grow(s, m->sym, m->capsym * (int)sizeof(Sym));
		m->defs = grow(s, m->defs, m->capsym * (int)sizeof(int));
		m->order = grow(s, m->order, m->capsym * (int)sizeof(int));
	}
	y = &m->sym[m->nsym];
	memset(y, 0, sizeof *y);
	y->name = grow(s, NULL, (int)strlen(name) + 1);
	strcpy(y->name, name);
	y->line = s->line;
	y->eq = y->deq = y->ieq = -1;
	return m->nsym++;
}

static int node(P *s, int op, int fn, int a, int b, double v)
{
	M *m = s->m;
	Node *d;
	if (m->nnode == m->capnode) {
		m->capnode = m->capnode ? 2 * m->capnode : 64;
		m->node = grow(s, m->node, m->capnode * (int)sizeof(Node));
	}
	d = &m->node[m->nnode];
	d->op = op; d->fn = fn; d->a = a; d->b = b; d->v = v;
	return m->nnode++;
}

static void ws(P *s) { while (*s->p && isspace((unsigned char)*s->p)) s->p++; }

static int eat(P *s, char c)
{
	ws(s);
	if (*s->p != c) return 0;
	s->p++;
	return 1;
}

static void unexpected(P *s)
{
	ws(s);
	if (!*s->p) fail(s, s->line, "unexpected end of line");
	if (!isprint((unsigned char)*s->p)) fail(s, s->line, "unexpected character");
	fail(s, s->line, "unexpected '%c'", *s->p);
}

static void expect(P *s, char c) { if (!eat(s, c)) unexpected(s); }

static int ident(P *s, char *buf)
{
	int n = 0;
	ws(s);
	if (!isalpha((unsigned char)*s->p) && *s->p != '_') return 0;
	while (isalnum((unsigned char)*s->p) || *s->p == '_') {
		if (n == 255) fail(s, s->line, "name too long");
		buf[n++] = *s->p++;
	}
	buf[n] = 0;
	return 1;
}

static void need_ident(P *s, char *buf) { if (!ident(s, buf)) unexpected(s); }

static int expr(P *s);

static int primary(P *s)
{
	char nm[256];
	int i, a;
	ws(s);
	if (isdigit((unsigned char)*s->p) || (*s->p == '.' && isdigit((unsigned char)s->p[1]))) {
		char *e;
		double v = strtod(s->p, &e);
		s->p = e;
		return node(s, N_NUM, 0, 0, 0, v);
	}
	if (eat(s, '(')) {
		a = expr(s);
		expect(s, ')');
		return a;
	}
	if (!ident(s, nm)) unexpected(s);
	if (!eat(s, '(')) return node(s, N_SYM, 0, addsym(s, nm), 0, 0);
	for (i = 0; i < NFN && !eqi(nm, fn_name[i]); i++) ;
	if (i == NFN) fail(s, s->line, "unknown function %s", nm);
	a = expr(s);
	expect(s, ')');
	return node(s, N_FN, i, a, 0, 0);
}

static int unary(P *s)
{
	int n;
	if (++s->depth > 200) fail(s, s->line, "expression too deep");
	if (eat(s, '-')) n = node(s, N_NEG, 0, unary(s), 0, 0);
	else if (eat(s, '+')) n = unary(s);
	else {
		n = primary(s);
		if (eat(s, '^')) { int b = unary(s); n = node(s, N_POW, 0, n, b, 0); }
	}
	s->depth--;
	return n;
}

static int term(P *s)
{
	int n = unary(s), b;
	for (;;) {
		if (eat(s, '*')) { b = unary(s); n = node(s, N_MUL, 0, n, b, 0); }
		else if (eat(s, '/')) { b = unary(s); n = node(s, N_DIV, 0, n, b, 0); }
		else return n;
	}
}

static int expr(P *s)
{
	int n = term(s), b;
	for (;;) {
		if (eat(s, '+')) { b = term(s); n = node(s, N_ADD, 0, n, b, 0); }
		else if (eat(s, '-')) { b = term(s); n = node(s, N_SUB, 0, n, b, 0); }
		else return n;
	}
}

static void end_of_line(P *s) { ws(s); if (*s->p) unexpected(s); }

static void statement(P *s)
{
	M *m = s->m;
	char w[256], x[256];
	int i, n, isderiv = 0;
	Sym *y;

	ws(s);
	if (!*s->p) return;
	need_ident(s, w);
	ws(s);
	if (eqi(w, "METHOD") && isalpha((unsigned char)*s->p)) {
		need_ident(s, x);
		for (i = 0; i < NMETH && !eqi(x, meth_key[i]); i++) ;
		if (i == NMETH) fail(s, s->line, "unknown method %s", x);
		end_of_line(s);
		m->omethod = i;
		return;
	}
	if (eqi(w, "INIT") && (*s->p == '(' || isalpha((unsigned char)*s->p) || *s->p == '_')) {
		int par = eat(s, '(');
		need_ident(s, x);
		if (par) expect(s, ')');
		i = addsym(s, x);
		expect(s, '=');
		n = expr(s);
		end_of_line(s);
		y = &m->sym[i];
		if (y->kind == K_RESV) fail(s, s->line, "%s is reserved", x);
		if (y->ieq >= 0) fail(s, s->line, "INIT %s given twice", x);
		y->ieq = n;
		y->ieqline = s->line;
		return;
	}
	if (eqi(w, "d") && *s->p == '/') {
		s->p++;
		need_ident(s, x);
		if (!eqi(x, "dt")) fail(s, s->line, "d/dt expected");
		expect(s, '(');
		need_ident(s, x);
		expect(s, ')');
		i = addsym(s, x);
		isderiv = 1;
	} else {
		strcpy(x, w);
		i = addsym(s, x);
		isderiv = eat(s, '\'');
	}
	expect(s, '=');
	n = expr(s);
	end_of_line(s);
	y = &m->sym[i];
	if (y->eq >= 0 || y->deq >= 0) fail(s, s->line, "%s already defined", x);
	if (i == R_TIME || (isderiv && y->kind == K_RESV)) fail(s, s->line, "%s is reserved", x);
	if (isderiv) {
		y->deq = n;
	} else {
		y->eq = n;
		y->eqline = s->line;
		m->defs[m->ndefs++] = i;
	}
}

/* ---------- evaluation ---------- */

static double ev(M *m, int n)
{
	Node *d = &m->node[n];
	double x;
	switch (d->op) {
	case N_NUM: return d->v;
	case N_SYM: return m->val[d->a];
	case N_NEG: return -ev(m, d->a);
	case N_ADD: return ev(m, d->a) + ev(m, d->b);
	case N_SUB: return ev(m, d->a) - ev(m, d->b);
	case N_MUL: return ev(m, d->a) * ev(m, d->b);
	case N_DIV: return ev(m, d->a) / ev(m, d->b);
	case N_POW: x = ev(m, d->a); return pow(x, ev(m, d->b));
	}
	x = ev(m, d->a);
	switch (d->fn) {
	case 0: return sin(x);
	case 1: return cos(x);
	case 2: return tan(x);
	case 3: return exp(x);
	case 4: return log(x);
	case 5: return log10(x);
	case 6: return sqrt(x);
	default: return fabs(x);
	}
}

/* Visits symbol i and what it uses; returns whether its value is a parameter's. */
static int sort_sym(P *s, int i);

static int uses_params(P *s, int n)
{
	Node *d = &s->m->node[n];
	int r;
	switch (d->op) {
	case N_NUM: return 1;
	case N_SYM: return sort_sym(s, d->a);
	case N_NEG: case N_FN: return uses_params(s, d->a);
	}
	r = uses_params(s, d->a);
	return uses_params(s, s->m->node[n].b) && r;
}

static int sort_sym(P *s, int i)
{
	M *m = s->m;
	Sym *y = &m->sym[i];
	int par;
	if (i == R_TIME || y->kind == K_STATE) return 0;
	if (y->eq < 0) return 1;                       /* reserved symbol left at its default */
	if (y->mark == 2) return y->kind != K_VAR;
	if (y->mark == 1) fail(s, y->eqline, "circular definition of %s", y->name);
	y->mark = 1;
	par = uses_params(s, y->eq);
	y = &m->sym[i];
	y->mark = 2;
	if (y->kind == K_RESV) {
		if (!par) fail(s, y->eqline, "%s must be given by numbers and parameters", y->name);
	} else {
		y->kind = par ? K_PARAM : K_VAR;
	}
	m->order[m->norder++] = i;
	return par;
}

static void calc_vars(M *m)
{
	int k;
	for (k = 0; k < m->norder; k++)
		if (m->sym[m->order[k]].kind == K_VAR)
			m->val[m->order[k]] = ev(m, m->sym[m->order[k]].eq);
}

/* Sets the states to their start values: INIT from the current parameters, unless set. */
static void set_start(M *m)
{
	int k;
	Sym *y;
	m->val[R_TIME] = m->val[R_START];
	for (k = 0; k < m->nstate; k++) m->val[m->states[k]] = m->sym[m->states[k]].p;
	for (k = 0; k < m->nstate; k++) {
		y = &m->sym[m->states[k]];
		if (!y->over) y->p = m->val[m->states[k]] = y->ieq >= 0 ? ev(m, y->ieq) : 0;
	}
	calc_vars(m);
}

/* Copies text to buf with comments made blanks, keeping the line breaks so that line numbers
 * hold; returns 0, or the line of a '{' that is never closed. */
static int strip_comments(const char *text, char *buf)
{
	int brace = 0, ln = 1;
	size_t k;
	for (k = 0; k == 0 || text[k - 1]; k++) {
		char c = text[k];
		if (c == '\n') ln++;
		if (brace) {
			if (c == '}') brace = 0;
			buf[k] = c == '\n' || c == 0 ? c : ' ';
		} else if (c == '{') {
			brace = ln;
			buf[k] = ' ';
		} else if (c == ';') {
			while (text[k] && text[k] != '\n') buf[k++] = ' ';
			k--;
		} else {
			buf[k] = c;
		}
	}
	return brace;
}

/* Compiles buf, the model text without comments; brace is strip_comments' answer. */
static int do_compile(M *m, char *buf, int brace)
{
	P s;
	char *line, *nl;
	int i;

	clear_model(m);
	m->omethod = 2;
	m->err[0] = 0;
	memset(&s, 0, sizeof s);
	s.m = m;
	if (setjmp(s.jb)) {
		clear_model(m);
		m->omethod = 2;
		return 0;
	}
	for (i = 0; i < NRESV; i++) {
		addsym(&s, resv_name[i]);
		m->sym[i].kind = K_RESV;
		m->sym[i].p = m->sym[i].dfl = resv_dfl[i];
	}
	if (brace) fail(&s, brace, "'{' is not closed");
	for (line = buf, s.line = 1; line; line = nl ? nl + 1 : NULL, s.line++) {
		nl = strchr(line, '\n');
		if (nl) *nl = 0;
		s.p = line;
		statement(&s);
	}

	for (i = NRESV; i < m->nsym; i++) {
		Sym *y = &m->sym[i];
		if (y->ieq >= 0 && y->deq < 0) fail(&s, y->ieqline, "INIT %s without d/dt(%s)", y->name, y->name);
		if (y->eq < 0 && y->deq < 0) fail(&s, y->line, "undefined symbol %s", y->name);
		if (y->deq >= 0) y->kind = K_STATE;
	}
	m->states = grow(&s, NULL, m->nsym * (int)sizeof(int));
	for (i = 0; i < m->nsym; i++)
		if (m->sym[i].kind == K_STATE) m->states[m->nstate++] = i;
	for (i = 0; i < m->ndefs; i++) sort_sym(&s, m->defs[i]);

	m->val = grow(&s, NULL, m->nsym * (int)sizeof(double));
	for (i = 0; i < m->nsym; i++) m->val[i] = m->sym[i].p;
	for (i = 0; i < m->norder; i++) {
		Sym *y = &m->sym[m->order[i]];
		if (y->kind != K_VAR) y->p = y->dfl = m->val[m->order[i]] = ev(m, y->eq);
	}
	set_start(m);
	for (i = 0; i < m->nstate; i++) m->sym[m->states[i]].dfl = m->sym[m->states[i]].p;
	m->method = m->omethod;
	m->compiled = 1;
	return 1;
}

/* ---------- integration ---------- */

static void deriv(M *m, double t, const double *y, double *dy)
{
	int k;
	m->val[R_TIME] = t;
	for (k = 0; k < m->nstate; k++) m->val[m->states[k]] = y[k];
	calc_vars(m);
	for (k = 0; k < m->nstate; k++) dy[k] = ev(m, m->sym[m->states[k]].deq);
}

/* One step of method meth (0 Euler, 1 RK2 midpoint, 2 RK4) from t; w holds 5n doubles. */
static void rkstep(M *m, int meth, double t, double *y, double h, double *w)
{
	int n = m->nstate, i;
	double *k1 = w, *k2 = w + n, *k3 = w + 2 * n, *k4 = w + 3 * n, *yt = w + 4 * n;
	deriv(m, t, y, k1);
	if (meth == 0) { for (i = 0; i < n; i++) y[i] += h * k1[i]; return; }
	for (i = 0; i < n; i++) yt[i] = y[i] + h / 2 * k1[i];
	deriv(m, t + h / 2, yt, k2);
	if (meth == 1) { for (i = 0; i < n; i++) y[i] += h * k2[i]; return; }
	for (i = 0; i < n; i++) yt[i] = y[i] + h / 2 * k2[i];
	deriv(m, t + h / 2, yt, k3);
	for (i = 0; i < n; i++) yt[i] = y[i] + h * k3[i];
	deriv(m, t + h, yt, k4);
	for (i = 0; i < n; i++) y[i] += h / 6 * (k1[i] + 2 * k2[i] + 2 * k3[i] + k4[i]);
}

static int run_err(M *m, int code, const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(m->err, sizeof m->err, fmt, ap);
	va_end(ap);
	return code;
}

static int record(M *m)
{
	int j, c = m->nv + 1;
	if (m->nrows == m->caprows) {
		long cap = m->caprows ? 2 * m->caprows : 1024;
		double *d = realloc(m->data, (size_t)cap * c * sizeof(double));
		if (!d) return run_err(m, 3, "run: out of memory");
		m->data = d;
		m->caprows = cap;
	}
	m->data[m->nrows * c] = m->val[R_TIME];
	for (j = 0; j < m->nv; j++) m->data[m->nrows * c + j + 1] = m->val[m->vlist[j]];
	m->nrows++;
	return 0;
}

static int integrate(M *m)
{
	double *V = m->val, t0 = V[R_START], t1 = V[R_STOP], dt = V[R_DT], dtmin = V[R_DTMIN];
	double dtmax = V[R_DTMAX], dtout = V[R_DTOUT], tol = V[R_TOL];
	double t, tn, tout, h, eps, *y, *y1, *y2, *w;
	int n = m->nstate, meth = m->method, k, r;
	long i = 0, kout = 1, steps = 0;

	if (!(t1 >= t0) || !isfinite(t0) || !isfinite(t1))
		return run_err(m, 1, "run: STOPTIME must be greater than or equal to STARTTIME");
	if (meth < 3 && !(dt > 0)) return run_err(m, 1, "run: DT must be greater than zero");
	if (meth < 3 && (t1 - t0) / dt > MAXSTEPS) return run_err(m, 1, "run: too many steps");
	if (meth == 3 && !(dtmin > 0 && dtmax >= dtmin && tol > 0))
		return run_err(m, 1, "run: DTMIN, DTMAX and TOLERANCE must be positive, DTMIN <= DTMAX");
	if (!(dtout >= 0)) return run_err(m, 1, "run: DTOUT must be greater than or equal to zero");
	y = malloc((8 * (size_t)n + 1) * sizeof(double));
	if (!y) return run_err(m, 3, "run: out of memory");
	y1 = y + n; y2 = y + 2 * n; w = y + 3 * n;
	set_start(m);
	for (k = 0; k < n; k++) y[k] = V[m->states[k]];
	if ((r = record(m)) != 0) goto done;
	t = t0;
	tout = t0 + dtout;
	eps = 1e-9 * (t1 - t0);
	h = meth < 3 ? dt : fmin(dtmax, fmax(dtmin, dt));
	while (t < t1) {
		if (++steps > MAXSTEPS) { r = run_err(m, 1, "run: too many steps"); goto done; }
		if (meth < 3) {
			tn = t0 + (++i) * dt;
			if (tn > t1 - 1e-9 * dt) tn = t1;
			rkstep(m, meth, t, y, tn - t, w);
		} else {
			/* RK4 step doubling; the error estimate is relative to the size of the state */
			double hh = h, err = 0, d, fac;
			if (hh >= t1 - t) hh = t1 - t;
			if (dtout > 0 && hh >= tout - t) hh = tout - t;
			memcpy(y1, y, n * sizeof(double));
			memcpy(y2, y, n * sizeof(double));
			rkstep(m, 2, t, y1, hh, w);
			rkstep(m, 2, t, y2, hh / 2, w);
			rkstep(m, 2, t + hh / 2, y2, hh / 2, w);
			for (k = 0; k < n; k++) {
				d = fabs(y2[k] - y1[k]) / 15 / (fabs(y[k]) + fabs(y2[k] - y[k]) + 1e-12);
				if (isnan(d) || d > err) err = d;
			}
			fac = isnan(err) ? 0.1 : err > 0 ? fmin(5, 0.9 * pow(tol / err, 0.2)) : 5;
			if (!(err <= tol) && hh > dtmin * (1 + 1e-9)) {
				h = fmax(dtmin, hh * fmax(0.1, fac));
				continue;
			}
			for (k = 0; k < n; k++) y[k] = y2[k] + (y2[k] - y1[k]) / 15;
			tn = hh == t1 - t ? t1 : dtout > 0 && hh == tout - t ? tout : t + hh;
			h = fmin(dtmax, fmax(dtmin, fac >= 1 ? fmax(h, hh * fac) : hh * fac));
		}
		t = tn;
		for (k = 0; k < n; k++)
			if (!isfinite(y[k])) {
				r = run_err(m, 2, "run: %s is not finite at TIME = %g", m->sym[m->states[k]].name, t);
				goto done;
			}
		V[R_TIME] = t;
		for (k = 0; k < n; k++) V[m->states[k]] = y[k];
		calc_vars(m);
		if (dtout <= 0 || t >= tout - eps || t == t1) {
			if ((r = record(m)) != 0) goto done;
			while (dtout > 0 && tout <= t + eps) tout = t0 + (++kout) * dtout;
		}
	}
done:
	free(y);
	return r;
}

/* ---------- JNI ---------- */

static M *get(JNIEnv *e, jobject o)
{
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mptr64", "J");
	M *m = (M *)(intptr_t)(*e)->GetLongField(e, o, f);
	if (!m) {
		m = calloc(1, sizeof *m);
		if (!m) abort();
		m->omethod = m->method = 2;
		(*e)->SetLongField(e, o, f, (jlong)(intptr_t)m);
	}
	return m;
}

static void set_emsg(JNIEnv *e, jobject o, const char *msg)
{
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "emsg", "Ljava/lang/String;");
	(*e)->SetObjectField(e, o, f, msg ? (*e)->NewStringUTF(e, msg) : NULL);
}

static int valid(M *m, jint i) { return m->compiled && i >= 0 && i < m->nsym; }

static int is_param(M *m, jint i)
{
	int k;
	if (!valid(m, i)) return 0;
	k = m->sym[i].kind;
	return (k == K_RESV && i != R_TIME) || k == K_PARAM || k == K_STATE;
}

static void set_param(M *m, jint i, double v)
{
	if (!is_param(m, i)) return;
	m->sym[i].p = m->val[i] = v;
	if (m->sym[i].kind == K_STATE) m->sym[i].over = 1;
}

#define KIND_TEST(fname, cond) \
	JNIEXPORT jboolean JNICALL Java_WellaVan_Model_##fname(JNIEnv *e, jobject o, jint i) \
	{ M *m = get(e, o); return valid(m, i) && (cond) ? JNI_TRUE : JNI_FALSE; }

KIND_TEST(isvar, m->sym[i].kind == K_STATE)
KIND_TEST(isresv, m->sym[i].kind == K_RESV)
KIND_TEST(isusersym, m->sym[i].kind != K_RESV)
KIND_TEST(isdisplay, m->sym[i].kind == K_STATE)
KIND_TEST(isresult, m->sym[i].kind == K_STATE || m->sym[i].kind == K_VAR)
KIND_TEST(isparam, is_param(m, i))

JNIEXPORT jboolean JNICALL Java_WellaVan_Model_compile(JNIEnv *e, jobject o, jstring text, jboolean show)
{
	M *m = get(e, o);
	const char *t;
	char *buf;
	int ok;
	(void)show;
	if (!text) {
		clear_model(m);
		set_emsg(e, o, "compile: no model text");
		return JNI_FALSE;
	}
	t = (*e)->GetStringUTFChars(e, text, NULL);
	if (!t) return JNI_FALSE;
	buf = malloc(strlen(t) + 1);
	if (buf) {
		ok = do_compile(m, buf, strip_comments(t, buf));
		free(buf);
	} else {
		clear_model(m);
		ok = 0;
		strcpy(m->err, "compile: out of memory");
	}
	(*e)->ReleaseStringUTFChars(e, text, t);
	set_emsg(e, o, ok ? NULL : m->err);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_getimethod(JNIEnv *e, jobject o) { return get(e, o)->method; }
JNIEXPORT jint JNICALL Java_WellaVan_Model_getoimethod(JNIEnv *e, jobject o) { return get(e, o)->omethod; }

JNIEXPORT jstring JNICALL Java_WellaVan_Model_getimethodmname(JNIEnv *e, jclass c, jint i)
{
	(void)c;
	return i >= 0 && i < NMETH ? (*e)->NewStringUTF(e, meth_menu[i]) : NULL;
}

JNIEXPORT void JNICALL Java_WellaVan_Model_setimethod(JNIEnv *e, jobject o, jint i)
{
	M *m = get(e, o);
	if (i >= 0 && i < NMETH) m->method = i;
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_findsym(JNIEnv *e, jobject o, jstring name)
{
	M *m = get(e, o);
	const char *s;
	int i, r = -1;
	if (!name || !m->compiled) return -1;
	s = (*e)->GetStringUTFChars(e, name, NULL);
	if (!s) return -1;
	for (i = 0; i < m->nsym && r < 0; i++)
		if (strcmp(m->sym[i].name, s) == 0) r = i;
	(*e)->ReleaseStringUTFChars(e, name, s);
	return r;
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_countsym(JNIEnv *e, jobject o)
{
	M *m = get(e, o);
	return m->compiled ? m->nsym : 0;
}

JNIEXPORT jstring JNICALL Java_WellaVan_Model_getname(JNIEnv *e, jobject o, jint i)
{
	M *m = get(e, o);
	return valid(m, i) ? (*e)->NewStringUTF(e, m->sym[i].name) : NULL;
}

JNIEXPORT jdouble JNICALL Java_WellaVan_Model_getparam(JNIEnv *e, jobject o, jint i)
{
	M *m = get(e, o);
	if (!valid(m, i)) return 0;
	return is_param(m, i) ? m->sym[i].p : m->val[i];
}

JNIEXPORT void JNICALL Java_WellaVan_Model_setparam(JNIEnv *e, jobject o, jint i, jdouble v)
{
	set_param(get(e, o), i, v);
}

JNIEXPORT void JNICALL Java_WellaVan_Model_commitparams(JNIEnv *e, jobject o, jstring ps)
{
	M *m = get(e, o);
	const char *s, *p;
	char *q;
	int i;
	if (!m->compiled) return;
	if (!ps) {
		for (i = 0; i < m->nsym; i++)
			if (is_param(m, i)) { m->sym[i].p = m->val[i] = m->sym[i].dfl; m->sym[i].over = 0; }
		return;
	}
	s = (*e)->GetStringUTFChars(e, ps, NULL);
	if (!s) return;
	for (p = s; *p; p = q + 1) {                  /* "idx$value!idx$value!" */
		long idx = strtol(p, &q, 10);
		double v;
		if (q == p || *q != '$') break;
		p = q + 1;
		v = strtod(p, &q);
		if (q == p || (*q != '!' && *q)) break;
		set_param(m, (jint)idx, v);
		if (!*q) break;
	}
	(*e)->ReleaseStringUTFChars(e, ps, s);
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_run(JNIEnv *e, jobject o, jintArray vl, jboolean report)
{
	M *m = get(e, o);
	int j, r, n = vl ? (*e)->GetArrayLength(e, vl) : 0;
	(void)report;
	m->nrows = 0;
	m->nv = 0;
	if (!m->compiled) r = run_err(m, 1, "run: not compiled");
	else if (!(m->vlist = realloc(m->vlist, (n + 1) * sizeof(int)))) r = run_err(m, 3, "run: out of memory");
	else {
		free(m->data);
		m->data = NULL;
		m->caprows = 0;
		if (n) (*e)->GetIntArrayRegion(e, vl, 0, n, m->vlist);
		for (j = 0, r = 0; j < n && !r; j++)
			if (m->vlist[j] < 0 || m->vlist[j] >= m->nsym) r = run_err(m, 1, "run: no symbol %d", m->vlist[j]);
		if (!r) {
			m->nv = n;
			r = integrate(m);
		}
	}
	set_emsg(e, o, r ? m->err : NULL);
	return r;
}

JNIEXPORT jboolean JNICALL Java_WellaVan_Model_getdata__I_3D(JNIEnv *e, jobject o, jint i, jdoubleArray buf)
{
	M *m = get(e, o);
	int c = -1, j, n;
	double *tmp;
	if (i == -1 || i == R_TIME) c = 0;
	for (j = 0; j < m->nv; j++)
		if (m->vlist[j] == i) c = j + 1;
	if (c < 0 || !buf || m->nrows == 0) return JNI_FALSE;
	n = (*e)->GetArrayLength(e, buf);
	if (n > m->nrows) n = (int)m->nrows;
	tmp = malloc((n + 1) * sizeof(double));
	if (!tmp) return JNI_FALSE;
	for (j = 0; j < n; j++) tmp[j] = m->data[(long)j * (m->nv + 1) + c];
	(*e)->SetDoubleArrayRegion(e, buf, 0, n, tmp);
	free(tmp);
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_getndim(JNIEnv *e, jobject o, jint i) { (void)e; (void)o; (void)i; return 0; }

JNIEXPORT jint JNICALL Java_WellaVan_Model_getdimsize(JNIEnv *e, jobject o, jint i, jint k)
{
	(void)e; (void)o; (void)i; (void)k;
	return 1;
}

JNIEXPORT jint JNICALL Java_WellaVan_Model_getnsteps(JNIEnv *e, jobject o) { return (jint)get(e, o)->nrows; }

/* Points where d(sym)/dt changes sign along grid lines: on rows of g, then on columns. */
static int scan(const double *g, double xl, double xh, double yl, double yh, double *px, double *py)
{
	int i, j, n = 0;
	double dx = (xh - xl) / NGRID, dy = (yh - yl) / NGRID, a, b;
#define G(i, j) g[(i) * (NGRID + 1) + (j)]
	for (j = 0; j <= NGRID; j++)
		for (i = 0; i <= NGRID; i++) {
			a = G(i, j);
			if (a == 0) { px[n] = xl + i * dx; py[n++] = yl + j * dy; continue; }
			if (i == NGRID) continue;
			b = G(i + 1, j);
			if ((a < 0 && b > 0) || (a > 0 && b < 0)) { px[n] = xl + (i + a / (a - b)) * dx; py[n++] = yl + j * dy; }
		}
	for (i = 0; i <= NGRID; i++)
		for (j = 0; j < NGRID; j++) {
			a = G(i, j); b = G(i, j + 1);
			if ((a < 0 && b > 0) || (a > 0 && b < 0)) { px[n] = xl + i * dx; py[n++] = yl + (j + a / (a - b)) * dy; }
		}
#undef G
	return n;
}

JNIEXPORT jobjectArray JNICALL Java_WellaVan_Model_calcnullclines(JNIEnv *e, jobject o, jint xs, jint ys,
	jdouble xl, jdouble xh, jdouble yl, jdouble yh)
{
	M *m = get(e, o);
	int np = (NGRID + 1) * (NGRID + 1), i, j, c, cnt[2] = { 0, 0 };
	double *g = NULL, *pts = NULL;
	jobjectArray res = (*e)->NewObjectArray(e, 4, (*e)->FindClass(e, "[D"), NULL);
	if (!res) return NULL;
	if (valid(m, xs) && valid(m, ys) && xs != ys && m->sym[xs].kind == K_STATE && m->sym[ys].kind == K_STATE) {
		g = malloc(2 * (size_t)np * sizeof(double));
		pts = malloc(8 * (size_t)np * sizeof(double));
	}
	if (g && pts) {
		set_start(m);
		for (i = 0; i <= NGRID; i++)
			for (j = 0; j <= NGRID; j++) {
				m->val[xs] = xl + i * (xh - xl) / NGRID;
				m->val[ys] = yl + j * (yh - yl) / NGRID;
				calc_vars(m);
				g[i * (NGRID + 1) + j] = ev(m, m->sym[xs].deq);
				g[np + i * (NGRID + 1) + j] = ev(m, m->sym[ys].deq);
			}
		for (c = 0; c < 2; c++)
			cnt[c] = scan(g + c * np, xl, xh, yl, yh, pts + 4 * c * np, pts + (4 * c + 2) * np);
		set_start(m);
	}
	for (c = 0; c < 4; c++) {
		jdoubleArray a = (*e)->NewDoubleArray(e, cnt[c / 2]);
		if (!a) break;
		if (cnt[c / 2]) (*e)->SetDoubleArrayRegion(e, a, 0, cnt[c / 2], pts + 2 * c * np);
		(*e)->SetObjectArrayElement(e, res, c, a);
		(*e)->DeleteLocalRef(e, a);
	}
	free(g);
	free(pts);
	return res;
}

JNIEXPORT void JNICALL Java_WellaVan_Model_free(JNIEnv *e, jobject o)
{
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "mptr64", "J");
	M *m = (M *)(intptr_t)(*e)->GetLongField(e, o, f);
	if (m) {
		clear_model(m);
		free(m);
	}
	(*e)->SetLongField(e, o, f, 0);
}

JNIEXPORT jlong JNICALL Java_WellaVan_Model_createProxyModelClient(JNIEnv *e, jclass c, jobject client)
{
	(void)e; (void)c; (void)client;
	return 0;
}
