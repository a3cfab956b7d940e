package WellaVan;

/*
 * Model encapsulates WellaVan model API.
 */

public class Model {
	// * Parameter names
	public static final String STARTTIME = "STARTTIME";
	public static final String STOPTIME  = "STOPTIME";
	public static final String DT        = "DT";
	public static final String DTMIN     = "DTMIN";
	public static final String DTMAX     = "DTMAX";
	public static final String DTOUT     = "DTOUT";
	public static final String TOLERANCE = "TOLERANCE";
	public static final String ROOTTOL   = "ROOTTOL";
	public static final String TIME		 = "TIME";
	/**
	 * Lower case, unlike the other names; findTrigger looks the symbol up by exactly this
	 * spelling.
	 */
	public static final String TRIGGER   = "trigger";
	
	
	private long mptr64;			// 64-bit pointer to native model
	private long dptr64;			// 64-bit pointer to dispatcher function
	/**
	 * error() returns this field as it stands; no Java code in this class assigns it.
	 */
	private String emsg;			// error message (if any)
	
	// pointer to the native proxy ModelClient
	private final long pmc64;
	
	// * Constructors  
	public Model()  {
		super();
		// A null client is passed on as is. pmc64 is final, so each Model gets exactly one proxy,
		// created here.
		pmc64 = createProxyModelClient(null);
	}
	
	public Model(ModelClient mc)  {
		super();
		pmc64 = createProxyModelClient(mc);
	}
	
	
	// * * Native methods
	
	/**
	 * 
	 * @return - version string
	 */
	public static String version() {return "3.4.1";}
	
	/**
	 * 
	 * @return - engine info string
	 */
	public static native String get_engine_info();
	
	/** dump() - for debugging purposes */
	public void dump()  {
		// Prints one line per symbol index. getparam is read for every index, not only for
		// parameters.
		int n,i;
		double x;
		
		n = countsym();
		System.out.println("******");
		System.out.println("\t\tModel.dump(): countsym() => " + n);
		System.out.println("\t\tsymname(param): isparam/isdisplay/isvar/isresv/isusersm/isresult");
		for(i=0;i<n;i++)  {
			x = getparam(i);
			System.out.println("sym[" + i + "] = " +getname(i)+ "("+x+"):\t" + isparam(i) + "/" + isdisplay(i)+ "/" + isvar(i) + "/" + isresv(i) + "/" + isusersym(i) + "/" + isresult(i));
		}
		System.out.println("******");
	}
	
	/**
	 * Returns the indices of result symbols in ascending order, or null (not an empty array) when
	 * there are none. The first pass counts them and the second fills the array.
	 */
	public int[] getVars()  {
		int numResults = 0;
		int[] vars;
		int idx, i, numsyms;

		numsyms = countsym();
		for (i = 0; i < numsyms; i++) {
			if (isresult(i)) numResults++;
		}
		if (numResults > 0) {
			vars = new int[numResults];
			idx = 0;
			// The idx bound keeps the fill inside the array even if isresult answers differently
			// than it did in the counting pass.
			for (i = 0; i < numsyms && idx < vars.length; i++)   {
				if (isresult(i)) {
					vars[idx++] = i;
				}
			}
		} else {
			vars = null;
		}
		return vars;
	}
	
	/**
	 * vars must not be null, and getVars can return null. For each variable, multiplies its
	 * dimension sizes and adds the product to a starting 1. A scalar (ndim 0) counts as 1, so a
	 * scalar plus a 3x4 matrix gives 1 + 1 + 12 = 14.
	 */
	public int getNumElements(int[] vars)  {
		int j, i, nelem, nnelem;
		
		nelem = 1;
		nnelem = 1;
		for (j=0; j<vars.length; j++) {
			for (i=0; i<getndim(vars[j]); i++) {
				nelem *= getdimsize(vars[j], i);
			}
			nnelem += nelem;
			// Reset so the next variable's product starts from 1.
			nelem = 1;
		}
		return nnelem;
	}
	
	public String[] getSymbolNames()  {
		int i,n;
		String[] names;
		
		n = countsym();
		names = new String[n];
		for(i=0;i<n;i++)
			names[i] = getname(i);
		return names;
	}
	
	
	/**
	 * 
	 * @return - true, if all parameters are valid
	 * @throws Exception - if STARTTIME > STOPTIME, DT, DTMIN <= 0, DTMIN > DTMAX, DTOUT < 0, TOLERANCE, ROOTTOL <=0
	 */
	public boolean validateParameters() throws Exception {
		// Always true when it returns. Any bad value throws instead, at the first failed check in
		// the order below.
		// Each findsym result goes straight to getparam, including -1 for a name that is not
		// found.
		double starttime = getparam(findsym(STARTTIME));
		double stoptime = getparam(findsym(STOPTIME));
		double dt = getparam(findsym(DT));
		double dtmin = getparam(findsym(DTMIN));
		double dtmax = getparam(findsym(DTMAX));
		double dtout = getparam(findsym(DTOUT));
		double tol = getparam(findsym(TOLERANCE));
		double roottol = getparam(findsym(ROOTTOL));
		
		System.out.println("start/stoptime, dt/min/max/out, tol/roottol" + starttime+"/"+stoptime+", "+dt+"/"+dtmin+"/"+dtmax+"/"+dtout+"/"+tol+"/"+roottol);
		
		// Equal start and stop times pass.
		if (stoptime < starttime) {
			throw new Exception("STOPTIME must be greater than or equal to STARTTIME");
		}
		// Written as !(x > 0) so that NaN fails as well as zero and negative values.
		if (!(dt > 0.0)) {
			throw new Exception("DT must be greater than zero");
		}
		if (!(dtmin > 0.0)) {
			throw new Exception("DTMIN must be greater than zero");
		}
		// DTMIN equal to DTMAX passes.
		if (!(dtmin <= dtmax)) {
			throw new Exception("DTMAX must be greater than or equal to DTMIN");
		}
		if (dtout  < 0.0) {
			throw new Exception("DTOUT must be greater than or equal to zero");
		}
		if (!(tol > 0.0)) {
			throw new Exception("TOLERANCE must be greater than zero");
		}
		if (!(roottol > 0.0)) {
			throw new Exception("ROOTTOL must be greater than zero");
		}
		
		return true;
	}
	
	
	/**
	 *  name - variable name
	 * @return - user symbol index, = -1 if not a user symbol
	 */
	public int getUserSymIndex(String name) {
		// Returns the 1-based position of name among the user symbols, counted in index order. For
		// example, user symbols at indices 2, 5 and 7 give 2 for the one at 5. An unknown name
		// (findsym gives -1) or a non-user symbol yields -1.
		int candidateIndex = findsym(name);
		int numSyms = countsym();
		int userSymNumber = 0;
		for (int i = 0; i < numSyms; i++) {
			if (isusersym(i)) {
				userSymNumber++;
				if (candidateIndex == i) {
					return userSymNumber;
				}
			}
		}
		return -1; // improper name parameter
	}
	

	/**
	 * Returns the index of the trigger symbol only when it is a scalar user symbol, otherwise -1.
	 */
	public int findTrigger() {
		int t = findsym(TRIGGER);
		if (t > -1) {
			if (!isusersym(t) || getndim(t) > 0) {
				t = -1;
			}
		}
		return t;
	}
	
	
	/**
	 * 
	 * @return - true: 0, 1 or 2
	 */
	public boolean isFixedSizeMethod() {
		// Calls the native getimethod up to three times. True only for method indices 0, 1 and 2.
		return getimethod() == 0 || getimethod() == 1 || getimethod() == 2;
	}
	
	/**
	 * 
	 * @param text - model text
	 * @param showErrors - true: report errors
	 * @return - true: compilation OK
	 */
	public native boolean compile(String text, boolean showErrors);
	/**
	 * 
	 * @return - integration method index (0, 1, ...)
	 */
	public native int getimethod();
	/**
	 * 
	 * @return - index of most explicit supported integration method (0, 1, ...)
	 */
	public native int getoimethod();
	/**
	 * 
	 * @param index  - method index (0, 1, ...)
	 * @return - integration method name
	 */
	public native String getimethodename(int index);
	
	/**
	 * 
	 * @param index  - method index (0, 1, ...)
	 * @return - integration method menu name
	 */
	public native static String getimethodmname(int index);
	/**
	 * 
	 * @param name  - method name
	 * @return - integration method index (0, 1, ...)
	 */
	public native int findimethod(String name);
	/**
	 * 
	 * @param index - method index (0, 1, ...)
	 */
	public native void setimethod(int index);

	/**
	 * 
	 * @return - true: method selection variable used
	 */
	public native boolean var_imeth();
	/**
	 * 
	 * @param name - variable name
	 * @return - parameter index, -1 if not found. use this index is most functions
	 */
	public native int findsym(String name);
	/**
	 * 
	 * @param name - variable name
	 * @return - symbol index, -1 if not found. Use this index is some functions
	 */
	public native int findsyssym(String name);
	/**
	 * 
	 * @return - total number of model variables (user, reserved and temporary)
	 */
	public native int countsym();
	/**
	 * 
	 * @return - symbol index base
	 */
	public native int si_base();
	/**
	 * 
	 * @param index - variable (symbol or parameter) index
	 * @return - variable name
	 */
	public native String getname(int index);
	
	public native boolean get_udt(); 
	/**
	 * 
	 * @return number of simultaneous equations for the implicit methods
	 */
	public native int getnroot();
	
	/**
	 * 
	 * @param index - variable index
	 * @return - true: this is a parameter
	 */
	public native boolean isparam(int index);
	/**
	 * 
	 * @param index - variable index
	 * @return - true: this is a state variable
	 */
	public native boolean isvar(int index);
	/**
	 * 
	 * @param index - variable index
	 * @return - true:  this is a reserved symbol (like TIME, TRIGGER, STARTTIME, etc.)
	 */
	public native boolean isresv(int index);
	/**
	 * 
	 * @param index - variable index
	 * @return - true: this is a user symbol
	 */
	public native boolean isusersym(int index);
	/**
	 * 
	 * @param index - variable index
	 * @return - true: this is a display variable
	 */
	public native boolean isdisplay(int index);
	/**
	 * 
	 * @param index - variable index
	 * @return - true: this is a result variable
	 */
	public native boolean isresult(int index);
	/**
	 * 
	 * @param index - variable index
	 */
	public native void setresult(int index);
	
	/**
	 * 
	 * @return - progress percent indicating run progress (0-100)
	 */
	public native double getprogress();
	/**
	 * Terminates run in other thread
	 */
	public native void halt();
	
	/**
	 * 
	 * @param index - parameter index
	 * @return - parameter value
	 */
	public native double getparam(int index);
	
	public void setParam(int which, double val)  {
		setparam(which,val);
	}
	
	/**
	 * 
	 * @param index - parameter index
	 * @param value - parameter value
	 */
	public native void setparam(int index, double value);
	/**
	 * 
	 * @param params - null, if default values are OK
	 */
	public native void commitparams(String params);
	
	/**
	 * 
	 * @param index - if index reflects a symbol (variable), this variable is also printed to result
	 */
	public native void set_result(int index);
	/**
	 * Clear the results of the previous run
	 */
	public native void clear_results();

	/**
	 * 
	 * @param trigger
	 */
	public native void set_fast(boolean trigger);
	/**
	 * 
	 * @param beforeTime
	 */
	public native void set_xstop(boolean beforeTime);
	
	public native int run(int[] vlist, boolean doReport);
	
	/**
	 * 
	 * @param index - variable index (-1 for TIME)
	 * @param dbuffer - data buffer (place to load data to)
	 * @return - true if everything is OK
	 */
	public native boolean getdata(int index, double[] dbuffer);
	/**
	 * 
	 * @param index - variable index (-1 for TIME)
	 * @param dims - dimensions array
	 * @param dbuffer - data buffer (place to load data to)
	 * @return - true if everything is OK
	 */
	public native boolean getdata(int index, int[] dims, double[] dbuffer);
	/**
	 * 
	 * @param index - variable index (-1 for TIME)
	 * @return - number of dimensions (0 - scalar, 1 - vector, 2 - matrix)
	 */
	public native int getndim(int index);
	/**
	 * 
	 * @param index- variable index (-1 for TIME)
	 * @param k - which dimension (0-row, 1-col)
	 * @return - dimension size
	 */
	public native int getdimsize(int index,int k);  // k = 0 -> row, k = 1 -> cols
	/**
	 * 
	 * @param index - variable index (-1 for TIME)
	 * @param k - which dimension (0-row, 1-col)
	 * @return - dimension index base (1 or 0)
	 */
	public native int getdimbase(int index,int k);  // k = 0 -> row, k = 1 -> cols
	/**
	 * 
	 * @param index - symbol (variable) index
	 * @param n
	 * @param xdata
	 * @param ydata
	 * @return - true if everything is OK
	 */
	public native boolean calcflow(int index, int n, double[] xdata, double[] ydata); // index: symbol index
	/**
	 * @param index - symbol (variable) index
	 * @return - FFT data
	 */
	public native double[] calcfft(int index);
	/**
	 * 
	 * @param xsym
	 * @param ysym
	 * @param xlow
	 * @param xhigh
	 * @param ylow
	 * @param yhigh
	 * @return - rows contain nullclines
	 */
	public native double[][] calcnullclines(int xsym,int ysym, double xlow, double xhigh, double ylow, double yhigh);
	/**
	 * 
	 * @param title 
	 * @param time
	 * @param data
	 * @return - true, if everything OK
	 */
	public native boolean addDataset1D(String title, double[] time, double[] data);
	
	/**
	 * 
	 * @param title 
	 * @return - true, if everything OK
	 */
	public native boolean removeDataset(String title);
	// check after any action
	
	public String error() {
		return emsg;
	}
	
	public native int getnsteps();
	public native int get_eflags();
	

	// * Misc methods
	
	public void close() {
		// free() is synchronized on this Model, so concurrent close or free calls run one after
		// the other.
		free();
	}
	
	public synchronized native void free();
	
	/*
	 * Creates proxy ModelClient on the native side for event callback
	 */
	private static native long createProxyModelClient(ModelClient mc);

	public native double evaluate(String s);
}
