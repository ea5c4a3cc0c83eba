/*
 * Static helpers build fonts from a family index, style and size, paint a filled box with a
 * one-pixel border, and replace substrings. An instance is an AWT component that draws up to
 * columns*rows images in equal cells, row by row. Each setter stores its value and repaints. paint
 * can fill the background, can center the grid, draws each non-null image scaled to its cell, and
 * can outline every cell.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

// The Strings class holds static helpers for fonts, backgrounds and texts,
// and is itself a component that shows images in a grid of cells.
//
public class Strings extends Component {
    /**
     * Only 0 and 1 are valid family indexes. Any other value throws ArrayIndexOutOfBoundsException
     * in createFont.
     */
    private static final String[] families = { "SansSerif", "Serif" };

    public static Font createFont(int style, int family, int size) {
        return new Font(families[family], style, size);
    }

    /**
     * Takes the family first and the style second, then passes them on in createFont's order.
     */
    public static Font fontByIndex(int family, int style, int size) {
        return createFont(style, family, size);
    }

    /**
     * Always uses family 0. Bold and italic combine by OR, so both give Font.BOLD|Font.ITALIC and
     * neither gives a plain font.
     */
    public static Font font(boolean bold, boolean italic, int size) {
        return createFont((bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0), 0, size);
    }

    public static void paintBackground(Graphics g, int width, int height, Color border, Color fill) {
        g.setColor(fill);
        g.fillRect(0, 0, width, height);
        g.setColor(border);
        // drawRect covers one pixel more than its size, so width-1 and height-1 keep the border
        // inside the filled area.
        g.drawRect(0, 0, width - 1, height - 1);
    }

    // replace every occurrence of from in s by to
    public static String replace(String s, String from, String to) {
        // String.replace works on literal text, not on a regular expression.
        return s.replace(from, to);
    }

    // instance variables of the image component
    private int columns, rows;
    private boolean opaque, centered, framed;
    private int imageWidth = 16, imageHeight = 16;
    /**
     * While this is null, paint fills nothing, even when opaque.
     */
    private Color fill = null;
    private Image[] images;

    public Strings(GameHost host, int columns, int rows, boolean opaque, boolean centered, boolean framed) {
        this.columns = columns;
        this.rows = rows;
        this.opaque = opaque;
        this.centered = centered;
        this.framed = framed;
        // One slot per cell, row by row. setImage throws for an index of columns*rows or more.
        images = new Image[columns * rows];
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        repaint();
    }

    public void setFill(Color fill) {
        this.fill = fill;
        repaint();
    }

    public void setImage(Image image, int index) {
        images[index] = image;
        repaint();
    }

    public Dimension getPreferredSize() {
        return new Dimension(columns * imageWidth, rows * imageHeight);
    }

    public void paint(Graphics g) {
        Dimension d = getSize();
        if (opaque && fill != null) {
            g.setColor(fill);
            g.fillRect(0, 0, d.width, d.height);
        }
        // When the component is smaller than the grid the offset goes negative, so the grid is cut
        // evenly on both sides. Example: width 100 with 3 columns of 16 gives x0 = (100-48)/2 =
        // 26.
        int x0 = centered ? (d.width - columns * imageWidth) / 2 : 0;
        int y0 = centered ? (d.height - rows * imageHeight) / 2 : 0;
        for (int i = 0; i < images.length; i++) {
            // With 3 columns, index 4 lands in column 1 of row 1, that is at (x0+16, y0+16) for
            // 16-pixel cells.
            int x = x0 + (i % columns) * imageWidth, y = y0 + (i / columns) * imageHeight;
            if (images[i] != null)
                g.drawImage(images[i], x, y, imageWidth, imageHeight, this);
            // Frames are drawn for empty cells too, and after the image, so they sit on top of it.
            if (framed) {
                g.setColor(Color.black);
                g.drawRect(x, y, imageWidth - 1, imageHeight - 1);
            }
        }
    }
}
