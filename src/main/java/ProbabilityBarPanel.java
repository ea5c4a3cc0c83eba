/*
 * Paints a caption and five labelled horizontal bars into an off-screen buffer, which is rebuilt
 * whenever the component size changes. The bar lengths are percentages set through setData. Bars
 * are cut from the left edge of a background image, or drawn as yellow rectangles when there is no
 * image. The first image passed to any instance becomes the shared default for later instances
 * built without one. A repaint requested while paint runs is deferred until painting ends. Mouse
 * presses become an ActionEvent whose command carries the group id, item id and button.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

// The ProbabilityBarPanel paints a bar diagram that shows information
// about each of the moves.
//
public class ProbabilityBarPanel extends Component implements MouseListener, ValueSource {
    private int width;
    private int height;
    private int margin;

    // constants
    public static Color woodColor = new Color(0x92, 0x66, 0x3b), creamColor = new Color(0xfe, 0xe6, 0xa4);

    // instance variables

    private ActionListener actionListener = null;
    private String label = null;

    private Image buffer;

    private static Image defaultImage;

    private Image bgImage;

    private Graphics bufferGraphics;

    private int groupId = -1, itemId = -1;

    private String caption = "";

    /**
     * One entry per bar, each kept within 0..100 by setData; only these five bars are painted.
     */
    private int[] percentages = new int[5];

    private boolean painting = false, repaintPending = false;

    private Font titleFont = Strings.createFont(Font.BOLD, 0, 13), labelFont = Strings.createFont(Font.PLAIN, 0, 12);

    private GameHost host;

    public ProbabilityBarPanel(int width, int height, Image bgImage, GameHost host) {
        this.host = host;
        this.width = width;
        this.height = height;
        this.setBackground(null);
        this.addMouseListener(this);
        margin = 5;

        this.bgImage = bgImage;
        // The default is static, so it is set once by whichever instance is constructed first with
        // an image.
        if (defaultImage == null) defaultImage = bgImage;
        if (this.bgImage == null) this.bgImage = defaultImage;
    }

    public String getLabel(int num) {
        // Indices 0 to 4 map to host texts 89 to 93; any other index gets a table prefix followed
        // by the number.
        return (num < 5 && num >= 0) ? host.getText(89 + num) : StringTable.get(19729) + num;
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void repaint() {
        // Repaints requested during paint are only flagged, and paint reissues them when it
        // finishes.
        if (painting)
            repaintPending = true;
        else
            super.repaint();
    }

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
        // Without a complete frame, keep receiving updates unless loading failed; once a frame is
        // complete, repaint and return false to stop further updates.
        if ((flags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS)) == 0) {
            if ((flags & (ImageObserver.ERROR | ImageObserver.ABORT)) != 0)
                return false;
            return true;
        }
        repaint();
        return false;
    }

    
    /**
     * Skips the default background clear, because the buffer covers the whole area and is copied
     * in one step.
     */
    public void update(Graphics g) {
        paint(g);
    }

    
    public void paint(Graphics g) {
        painting = true;
        repaintPending = false;
        Dimension d = getSize();
        // The buffer is recreated on the first paint and after any resize; the old graphics
        // context is disposed first.
        if ((d.width != width) || (d.height != height) || (buffer == null)) {
            width = d.width;
            height = d.height;
            buffer = null;
            if (bufferGraphics != null) bufferGraphics.dispose();
            bufferGraphics = null;
            buffer = createImage(width,height);
            bufferGraphics = buffer.getGraphics();
        }
        Strings.paintBackground(bufferGraphics,width,height,woodColor,creamColor);

        bufferGraphics.setFont(titleFont);
        bufferGraphics.setColor(Color.black);
        bufferGraphics.drawString(caption,margin,12 + margin);

        bufferGraphics.setFont(labelFont);

        // With margin 5, xleft is 72 + 10 = 82, the x where every bar starts.
        int xleft = 9 * 8 + 2 * margin;
        for (int t = 0; t < 5; t++) {
            String text = getLabel(t);
            bufferGraphics.drawString(text,margin,18 + 36 + 10 + 15 * t + margin);

            // Worked example at the preferred width of 241: (241 - 82 - 10 - 20) = 129 px stands
            // for 100%, so 50% gives 6450 / 100 = 64 px after integer division.
            int w = ((width - xleft - (margin << 1) - 20) * percentages[t]) / 100;
            // The number sits 3 px past the bar end on the same baseline as the row's label, with
            // rows 15 px apart.
            bufferGraphics.drawString(percentages[t] + "",xleft + w + 3,18 + 36 + 10 + 15 * t + margin);

            // draw a bar of width "w" (in pixels) cut from the bar image
            if (bgImage != null) {
                // The bar top lies 10 px above the label baseline and is 11 px tall; the source is
                // the same width taken from the image's left edge.
                int top = 18 + 36 + 15 * t + margin;

                bufferGraphics.drawImage(bgImage,xleft,top,xleft + w,top + 11,0,0,w,11,this);
            } else {
                // cheap bars
                bufferGraphics.setColor(Color.yellow);
                bufferGraphics.fillRect(xleft,18 + 36 + 15 * t + margin + 2,w,7);
                bufferGraphics.setColor(Color.black);
            }
        }

        g.drawImage(buffer,0,0,null);

        painting = false;
        // Issues the repaint that was deferred while this paint was running.
        if (repaintPending) {
            repaint();
        }
    }

    // return the percentage of the given bar
    public double getValue(int num) {
        // There is no bounds check, so an index outside 0..4 throws
        // ArrayIndexOutOfBoundsException.
        return percentages[num];
    }

    public void setData(String caption, String caption2, int[] percentages, int groupId, int itemId, String label) {
        this.caption = caption;
        this.label = label;

        // Copies only as many entries as both arrays hold; extra input is ignored, and an
        // out-of-range value leaves that bar's previous percentage.
        int count = this.percentages.length >= percentages.length ? percentages.length : this.percentages.length;

        for (int t = 0; t < count; t++) {
            if ((percentages[t] >= 0) && (percentages[t] <= 100)) {
                this.percentages[t] = percentages[t];
            }
        }

        this.groupId = groupId;
        this.itemId = itemId;

        repaint();
    }

    public Dimension preferredSize() {
        // With margin 5 this gives 241 by 139: 10 + 231 wide, and 5 + 18 + 36 + 60 + 15 + 5 high.
        return new Dimension((margin << 1) + 231,margin + 18 + 36 + 60 + 15 + margin);
    }

    
    public void mouseExited(MouseEvent e) {
    }

    
    public void mouseEntered(MouseEvent e) {

    }

    
    public void mouseClicked(MouseEvent e) {
    }

    
    public void mouseReleased(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
        int modifiers = e.getModifiers();

        String command = "";

        // Button 1 selects one command text; any other button selects the other.
        if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
            // left button
            command = StringTable.get(18615);
        } else {
            // other button
            command = StringTable.get(11591);
        }

        // A double-click is marked by upper-casing the command text.
        if (e.getClickCount() > 1) {
            // Double-click
            command = command.toUpperCase();
        }

        // The command is the group id, item id and button text joined by a separator, and the
        // event id is 42 plus itemId.
        command = groupId + StringTable.get(18666) + itemId + StringTable.get(18666) + command;
        if (actionListener != null) actionListener.actionPerformed(new ActionEvent(this,42 + itemId,command,modifiers));
    }
}
