// Stand-in for the host (Minecraft 1.21.1 / NeoForge 21.1 / JEI API), written from the mod's own calls; not the host's code.
package net.minecraft.client.gui.layouts;

import java.util.ArrayList;
import java.util.List;

/** Children in rows and columns; each column as wide as its widest child, each row as tall as its tallest. */
public class GridLayout extends AbstractLayout {
    private final List<int[]> cells = new ArrayList<>();
    private int rowSpacing;
    private int columnSpacing;

    public GridLayout() {
        this(0, 0);
    }

    public GridLayout(int x, int y) {
        super(x, y, 0, 0);
    }

    public GridLayout rowSpacing(int spacing) {
        rowSpacing = spacing;
        arrangeElements();
        return this;
    }

    public <T extends LayoutElement> T addChild(T child, int row, int column) {
        children.add(child);
        cells.add(new int[] {row, column});
        arrangeElements();
        return child;
    }

    public RowHelper createRowHelper(int columns) {
        return new RowHelper(columns);
    }

    @Override
    public void arrangeElements() {
        int rows = 0;
        int columns = 0;
        for (int[] cell : cells) {
            rows = Math.max(rows, cell[0] + 1);
            columns = Math.max(columns, cell[1] + 1);
        }
        int[] rowHeights = new int[rows];
        int[] columnWidths = new int[columns];
        for (int i = 0; i < children.size(); i++) {
            int[] cell = cells.get(i);
            rowHeights[cell[0]] = Math.max(rowHeights[cell[0]], children.get(i).getHeight());
            columnWidths[cell[1]] = Math.max(columnWidths[cell[1]], children.get(i).getWidth());
        }
        int[] rowTops = new int[rows];
        int[] columnLefts = new int[columns];
        for (int r = 1; r < rows; r++) rowTops[r] = rowTops[r - 1] + rowHeights[r - 1] + rowSpacing;
        for (int c = 1; c < columns; c++) columnLefts[c] = columnLefts[c - 1] + columnWidths[c - 1] + columnSpacing;
        for (int i = 0; i < children.size(); i++) {
            int[] cell = cells.get(i);
            children.get(i).setPosition(getX() + columnLefts[cell[1]], getY() + rowTops[cell[0]]);
        }
        width = columns == 0 ? 0 : columnLefts[columns - 1] + columnWidths[columns - 1];
        height = rows == 0 ? 0 : rowTops[rows - 1] + rowHeights[rows - 1];
    }

    /** Adds children left to right, starting a new row after the given number of columns. */
    public final class RowHelper {
        private final int columns;
        private int index;

        RowHelper(int columns) { this.columns = columns; }

        public <T extends LayoutElement> T addChild(T child) {
            int at = index++;
            return GridLayout.this.addChild(child, at / columns, at % columns);
        }
    }
}
