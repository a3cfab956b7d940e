/*
 * Describes one model variable in a run: its column offset and element count in the run's data
 * matrix, with the count built from the symbol's dimensions. It builds plot series from those
 * columns and caches the value range, the spectra and the nullclines on first request. Nullclines
 * and their combined range are stored on the Result of the y variable, so callers on any Result
 * reach the same cache through run.get_result.
 */
package lantenor;

import WellaVan.Model;

import java.util.Iterator;
import java.util.Vector;

public class Result {
    private elvimex.Run run;
    public VarID vid;
    private int off;
    
    /**
     * Records the size of one dimension; idx receives the symbol index for every dimension.
     */
    class VecDim {
    	int idx; 
    	int nel;
    	public VecDim(int i, int n) {
    		idx = i; nel = n;
    	}
    	public boolean equals(VecDim x) {
    		return idx == x.idx && nel == x.nel;
    	}
    }
    
    private Vector<VecDim> adim = new Vector<VecDim>();

    /**
     * The product of all dimension sizes, so 1 for a scalar or a non-symbol variable and 12 for a
     * 3-by-4 array.
     */
    public int nel;
    private Range range = new Range();
    private boolean rcalc;
    private DSFFT fft[];
    private XYRange fftrange;

    public DSNC nc[];
    public XYRange ncrange;

	public void dump() {
		System.out.println("vid = "+vid.get_name());
		System.out.println("nel = "+nel);
		System.out.println("off = "+get_offset());
		System.out.println("________________________");
	}

	public Result(elvimex.Run r, VarID v, int off) {
        this.run = r;
        this.fft = null;
        nc = null;
        rcalc = false;

        this.vid = v;
        set_offset(off);
		nel = 1;

		try {
			// Only symbol variables read dimensions from the model; an exception there is printed
			// and leaves nel at the product reached so far.
			if(v != null && v instanceof SymID) {
				SymID sid = (SymID) v;
				if(sid != null) {
					int sym = sid.get_sym();
					WellaVan.Model m = run.model;

					int numdims = m.getndim(sym);

					for(int i = 0; i < numdims; i++) {
						int n = m.getdimsize(sym, i);
						adim.addElement(new VecDim(sym, n));
						nel *= n;
					}
				}
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
    }

    public Result(elvimex.Run r, Result x) {
        this.run = r;
        this.fft = null;
        nc = null;
        rcalc = false;

        this.vid = x.vid.doclone();
		set_offset(x.get_offset());
		    		    
		// The dimension list is shared with x, not copied.
		adim = x.adim;
		nel = x.nel;
    }

	public DSNC[] get_nc() {
		return nc;
	}

	public void set_nc(DSNC[] dsnc) {
		nc = dsnc;
	}

    public utils.math.Matrix get_run_data() {
        return run.get_data();
    }
	
	public Vector get_adim() {
		return adim;
	}

	public int get_nel() {
		return nel;
	}

    public String get_name() {
        return vid.get_name();
    }

    public int get_sym() {
        // Non-symbol variables report 0.
        int symidx = 0;

		if(vid instanceof SymID) {
			SymID sid = (SymID) vid;
    	    if(sid != null) symidx = sid.get_sym();
		}

		return symidx;
    }

    public XYDataset get_data(Result x, int vidx) {
    	if(x == null) x = run.get_result(0);
	XYDataset ds = new DS(x, this, vidx);
	// When x falls from its first to its last sample, the series is built in reverse order
	// instead.
	if(ds.getX(0) > ds.getX(ds.getN() - 1))
	    ds = new DSrev(x, this, vidx);
	return ds;
    }

    public Range get_data_range() {
		// Scans every row of the columns from offset to offset+nel-1 once and returns the cached
		// range on later calls; the do-while reads the first column even when nel is 0.
		if(!rcalc) {
			utils.math.Matrix m = get_mat();

			int e = 0;
			do {
	    		int r = m.getRows();
	    		for(int i = 0; i < r; i++) {
					range.add(m.get(i, get_offset() + e));
				}
				e++;
			}while(e < nel);
			rcalc = true;
		}
		return range;
    }

    public XYDataset get_fft(int vidx) {
		if(fft == null) calc_fft();
		// calc_fft discards errors and may leave fft null, so it is checked again here.
		if(fft == null) return null;
		if(0 <= vidx && vidx < fft.length) {
			if(fft[vidx] == null) return null;
	    	return fft[vidx].get();
		}
		else return null;
	}

	public XYRange get_fft_range() {
		if(fft == null) calc_fft();
	return fftrange;
	}

    /**
     * Nullclines live on the y variable's Result: index 2*vidx holds the x-nullcline and 2*vidx+1
     * the y-nullcline, so vidx 1 reads entries 2 and 3.
     */
    public XYDataset get_xnullcline(Model mdl, VarID xvar, VarID yvar, int vidx) {
		Result r = run.get_result(yvar);
		if(r.nc == null) calc_nullcline(mdl, xvar, yvar);
		return r.nc[2*vidx];
    }

    public XYDataset get_ynullcline(Model mdl, VarID xvar, VarID yvar, int vidx) {
		Result r = run.get_result(yvar);
		if(r.nc == null) calc_nullcline(mdl, xvar, yvar);
		return r.nc[2*vidx + 1];
    }

    public void calc_nullcline(Model mdl, VarID xvar, VarID yvar) {
                Result xResult = run.get_result(xvar);
                Result yResult = run.get_result(yvar);

                int nel = yResult.get_nel();
                DSNC[] dsnc = new DSNC[2*nel];
                // The array is stored before it is filled, so the getters' null check does not
                // trigger another computation.
                yResult.set_nc(dsnc);

                for(int i = 0; i < nel; i++) {
                    Range rx = xResult.get_data_range();
                    Range ry = yResult.get_data_range();
                    nullcline ncline = new nullcline(mdl, xvar, yvar, rx, ry);

                    ncline.getNullcline();
                    yResult.nc[2*i] = ncline.xClineDS();
                    yResult.nc[2*i+1] = ncline.yClineDS();

                    DSNC dsnctmpx = yResult.nc[2*i];
                    // The combined range starts from the first x-nullcline and then widens with
                    // each later series.
                    if (yResult.ncrange == null) {
                    	yResult.ncrange = new XYRange(dsnctmpx);
                    } else {
                    	yResult.ncrange.add(dsnctmpx);
                    }
                    yResult.ncrange.add(yResult.nc[2*i+1]);
                }
    }

    /**
     * Works as the method above, but computes the nullcline against the given range and view.
     */
    public void calc_nullcline(Model mdl, VarID xvar, VarID yvar, XYRange xyrange, graph.COutputView cv) {
                Result xResult = run.get_result(xvar);
                Result yResult = run.get_result(yvar);

                int nel = yResult.get_nel();
                DSNC[] dsnc = new DSNC[2*nel];
                yResult.set_nc(dsnc);

                for(int i = 0; i < nel; i++) {
                    Range rx = xResult.get_data_range();
                    Range ry = yResult.get_data_range();
                    nullcline ncline = new nullcline(mdl, xvar, yvar, rx, ry);

                    ncline.getNullcline(xyrange, cv);

                    yResult.nc[2*i] = ncline.xClineDS();
                    yResult.nc[2*i+1] = ncline.yClineDS();

                    DSNC dsnctmpx = yResult.nc[2*i];
                    if (yResult.ncrange == null) {
                    	yResult.ncrange = new XYRange(dsnctmpx);
                    } else {
                    	yResult.ncrange.add(dsnctmpx);
                    }
                    yResult.ncrange.add(yResult.nc[2*i+1]);
                }
    }

    public XYRange get_nullcline_range(Model mdl, VarID xvar, VarID yvar) throws Exception {
		Result r = run.get_result(yvar);
		if(r.nc == null) calc_nullcline(mdl, xvar, yvar);
		return r.ncrange;
    }

    public XYRange get_nullcline_range(Model mdl, VarID xvar, VarID yvar, XYRange range, graph.COutputView cv) throws Exception {
		Result r = run.get_result(yvar);
		if(r.nc == null) calc_nullcline(mdl, xvar, yvar, range, cv);
		return r.ncrange;
    }

    public XYDataset get_vfinal() {
		return new RunResultDSVF(this);
    }

	utils.math.Matrix get_mat() {
		return run.get_data();
	}

    /**
     * Builds one spectrum per element from its series against the run's first result, widening
     * fftrange as it goes; run.nfreqs ends as the length of the last spectrum. Any exception is
     * discarded, which leaves the later entries null.
     */
    void calc_fft() {
		try {
			fft = new DSFFT[nel];
			if(fftrange == null) 
				fftrange = new XYRange();
	    	for(int i = 0; i < nel; i++) {
			fft[i] = new DSFFT(get_data(null, i));
			fftrange.add(fft[i]);
			run.nfreqs = fft[i].getN();
	    }
		}
		catch(Exception e) {
		}
    }

	public boolean vdim_chg() {
		if(vid instanceof SymID) {
			SymID s = (SymID) vid;
			if(s != null) {
				Iterator it = adim.iterator();

				while(it.hasNext()) {
					 VecDim dim = (VecDim) it.next();
				}
			}
		}
		return false;
	}
	public void set_offset(int off) {
		this.off = off;
	}

	public int get_offset() {
		return off;
	}
}
