/*
 * Extends XVarID with show and second-y-axis flags. The converting constructors start visible on
 * the main axis, the copy constructor keeps both flags, and get_SymID returns the inherited vid
 * only when it is a SymID.
 */
package lantenor;

public class YVarID extends XVarID {
	private boolean show;
	private boolean y2axis;
	
	public YVarID() {
	}

	public YVarID(VarID v) {
		super(v);
		show = true;
		y2axis = false;
	}

	public YVarID(XVarID v) {
		super(v);
		show = true;
		y2axis = false;
	}

	public YVarID(YVarID v) {
		super(v);
		show = v.show;
		y2axis = v.y2axis;
	}

	public boolean get_show() {
		return show;
	}

	public boolean get_y2axis() {
		return y2axis;
	}

	public void set_show(boolean b) {
		show = b;
	}

	public void set_y2axis(boolean b) {
		y2axis = b;
	}

	public SymID get_SymID() {
		if(vid instanceof SymID) {
			return (SymID) vid;
		}
		return null;
	}
}
