package utils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.SortOrder;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

/**
 * A table row sorter whose sort of a column goes ascending, descending, then back to the
 * model's own order.
 */
public class UnsortingTableRowSorter<M extends TableModel> extends TableRowSorter<M> {
	public UnsortingTableRowSorter(M model) {
		super(model);
	}

	public void toggleSortOrder(int column) {
		List<? extends SortKey> keys = getSortKeys();
		if (!keys.isEmpty() && keys.get(0).getColumn() == column
				&& keys.get(0).getSortOrder() == SortOrder.DESCENDING) {
			setSortKeys(new ArrayList<SortKey>());
			return;
		}
		super.toggleSortOrder(column);
	}
}
