/*
 * Tests the native model engine through Model, with the wellavan library loaded once for the
 * class. It covers compiling equation text, running it, reading results, symbol and parameter
 * queries, error messages and parameter validation. The compiled and last helpers fail the test
 * with the engine's own error text.
 */
package WellaVan;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelTest {
	static final String DECAY = "d/dt(X) = -k*X\nINIT X = 1\nk = 0.5\n";

	@BeforeAll
	static void load() {
		System.loadLibrary("wellavan");
	}

	static Model compiled(String text) {
		Model m = new Model();
		assertTrue(m.compile(text, true), () -> m.error());
		return m;
	}

	/** Runs m and returns the last value of symbol sym. */
	static double last(Model m, int sym) {
		// run takes the symbols to record and returns 0 on success. getnsteps then sizes the
		// buffer that getdata fills.
		assertEquals(0, m.run(new int[] { sym }, false), () -> m.error());
		double[] buf = new double[m.getnsteps()];
		assertTrue(m.getdata(sym, buf));
		return buf[buf.length - 1];
	}

	@Test
	void decayUnderRk4AndEuler() {
		Model m = compiled(DECAY);
		int x = m.findsym("X");
		m.setimethod(2);
		double rk4 = last(m, x);
		// With k = 0.5 and the run ending at time 10, as the time check below shows, X =
		// exp(-0.5*10) = exp(-5), about 0.0067.
		assertEquals(Math.exp(-5), rk4, 1e-4);
		double[] time = new double[m.getnsteps()];
		assertTrue(m.getdata(-1, time));
		assertEquals(0, time[0]);
		assertEquals(10, time[time.length - 1], 1e-12);
		m.setimethod(0);
		double euler = last(m, x);
		// Euler must differ from RK4 by more than 1e-6 but stay within 1e-3, which shows that
		// setimethod changes the method.
		assertTrue(Math.abs(euler - rk4) > 1e-6);
		assertEquals(rk4, euler, 1e-3);
		m.free();
	}

	@Test
	void symbolsAndParameters() {
		Model m = compiled("d/dt(X) = -k*X + a\nINIT X = x0\nx0 = 2 { start }\n"
				+ "k = 0.5 ; rate\na = 2*k\nrate = k*X\ntrigger = 1\n");
		int x = m.findsym("X"), k = m.findsym("k"), rate = m.findsym("rate");
		assertArrayEquals(new int[] { x, rate }, m.getVars());
		assertEquals(2, m.getUserSymIndex("k"));
		assertEquals(m.findsym("trigger"), m.findTrigger());
		assertEquals(-1, compiled(DECAY).findTrigger());
		assertTrue(m.isparam(x) && m.isvar(x) && m.isresult(x));
		assertTrue(m.isparam(k) && !m.isvar(k) && !m.isresult(k));
		assertTrue(!m.isparam(rate) && !m.isvar(rate) && m.isresult(rate));
		// a = 2*k evaluates to 1.0, and X reports its INIT value x0 = 2.
		assertEquals(1.0, m.getparam(m.findsym("a")));
		assertEquals(2.0, m.getparam(x));
		double before = last(m, x);
		m.setparam(k, 1.0);
		assertNotEquals(before, last(m, x), 1e-6);
		// null restores k to 0.5 after setparam, and the rerun matches the first run; the string
		// form "index$value!" then sets k to 0.25.
		m.commitparams(null);
		assertEquals(0.5, m.getparam(k));
		assertEquals(before, last(m, x), 1e-12);
		m.commitparams(k + "$0.25!");
		assertEquals(0.25, m.getparam(k));
	}

	@Test
	void errorsAndEmptyModels() {
		Model m = new Model();
		assertEquals(0, m.countsym());
		assertNotEquals(0, m.run(null, false));
		assertEquals("run: not compiled", m.error());
		assertFalse(m.compile("x = 1\ny = 3 +\n", true));
		assertTrue(m.error().startsWith("line 2:"), m.error());
		assertFalse(m.compile("y = 2*z\n", true));
		assertEquals("line 1: undefined symbol z", m.error());
		assertNotEquals(0, m.run(null, false));
		assertTrue(m.compile("", true));
		assertEquals(0, m.run(null, false));
		m.free();
		// A second free on the same model must not throw.
		m.free();
	}

	/**
	 * Returns null when validateParameters accepts the model, otherwise the exception's message.
	 */
	static String validate(String text) {
		try {
			compiled(text).validateParameters();
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	void validateParameters() {
		assertEquals("STOPTIME must be greater than or equal to STARTTIME", validate("STOPTIME = -1"));
		assertEquals("DT must be greater than zero", validate("DT = 0"));
		assertNull(validate("DTMIN = 0.5\nDTMAX = 0.5"));
	}
}
