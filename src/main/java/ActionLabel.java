/*
 * A label that shows a hand cursor and, on each mouse click, sends an ACTION_PERFORMED event
 * carrying its current text to the single listener set through setActionListener.
 */
import java.awt.Cursor;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// The ActionLabel class is a text that acts when it is clicked.
//
public class ActionLabel extends Label {
    /**
     * Only one listener is held. Setting another replaces it, and null makes clicks do nothing.
     */
    private ActionListener actionListener = null;

    /**
     * Private, so instances come only from create.
     */
    private ActionLabel(String text) {
        super(text);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Clicks that arrive before a listener is set are dropped.
                if (actionListener != null)
                    actionListener.actionPerformed(new ActionEvent(ActionLabel.this, ActionEvent.ACTION_PERFORMED, getText()));
            }
        });
    }

    public static ActionLabel create(String text) {
        return new ActionLabel(text);
    }

    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
