/*
 * Maps numeric ids to the game's fixed texts: layout names, separators, message codes, titles,
 * resource paths and log texts. TEXTS lists id and text pairs one after the other. A static
 * initializer loads them into a Hashtable once, when the class is first used, and get looks a text
 * up by id.
 */
import java.util.Hashtable;

// The StringTable class holds the game's texts by number.
//
public class StringTable {
    /**
     * Entries alternate an int id and its String. The count must stay even, or the loader reads
     * one element past the end and class initialization fails.
     */
    private static final Object[] TEXTS = {
        // layout
        2027, "North", 2032, "Center", 2039, "South", 2044, "East", 2050, "West",
        // separators and marks
        18666, " ", 17526, ",", 10296, "|", 1645, "/", 5274, ", ", 18802, ";", 19422, ", ", 1966, ":",
        7945, "0", 18571, "-1", 2396, "-", 10458, "1", 18668, "%20", 6659, "%25", 18671, "%",
        18597, "m", 19886, "n", 18615, "l", 11591, "r",
        // server to game
        18742, "j", 18746, "x", 18633, "st", 18619, "c", 18673, "g", 18601, "p", 18603, "h", 18609, "e",
        18617, "d", 18599, "a", 18595, "s", 18611, "b", 18613, "o", 18605, "i", 18664, "u", 18607, "q",
        // game to server
        18855, "t", 18744, "k", 19883, "f ", 19217, "b ", 19880, "o ", 19888, "h ", 19891, "d ",
        // titles and labels
        13171, "Billard", 13154, "Levels", 19875, "Help", 19729, "Bar ", 18660, "ball(", 2058, ")",
        18314, " (", 19894, " [", 2299, "]", 19898, ": ",
        // resources
        18621, "images/", 18636, "images/spin.png", 19431, "images/rail_top.png", 19451, "images/rail_side.png",
        19477, "images/pocket_top.png", 19505, "images/pocket_corner.png", 19532, "images/felt.png",
        19556, "images/sight_top.png", 19578, "images/sight_side.png", 19600, "images/spot.png",
        19622, "images/marker_red.png", 19649, "images/hint_corner.png", 19677, "images/hint_top.png",
        19705, "images/marker_white.png", 19828, "images/bar.png", 19852, "images/sound.png",
        19765, "sounds/pocket.au", 19772, "sounds/cue_soft.au", 19780, "sounds/cue_hard.au",
        19788, "sounds/cushion_soft.au", 19796, "sounds/cushion_hard.au", 19804, "sounds/ball_soft.au",
        19812, "sounds/ball_medium.au", 19820, "sounds/ball_hard.au",
        // log and report texts
        18574, "message: ", 18675, "could not handle the message", 18718, "unused parameter: ",
        18748, "message for a table that is not open: ", 18805, "could not pass on the message: ",
        18857, "the table did not stop, stopping its threads", 18893, "shot simulated, ms: ", 18901, "shot of ",
        18916, " events with ", 18929, " sounds", 19087, "balls overlap: ", 19103, "ball ",
        19117, " is off the table at ", 19122, "INVALID SHOT", 19137, " power=", 19156, " aim=", 19168, " balls:",
        19183, "invalid shot written to the output", 19202, "shot timed out", 19220, "felt drawn, ms: ",
        19234, "cover drawn, ms: ", 19248, "top and bottom rails drawn, ms: ", 19273, "side rails drawn, ms: ",
        19300, "rail sights drawn, ms: ", 19328, "side sights drawn, ms: ", 19352, "corner pocket image: ",
        19362, "pockets drawn, ms: ", 19378, "could not draw the lower right corner: ",
        19411, "table images missing: [", 19426, "]", 19901, "table worker: ",
    };

    /**
     * Raw Hashtable keyed by Integer. The int literals in TEXTS box to Integer, which matches the
     * Integer.valueOf key used in get.
     */
    private static final Hashtable table = new Hashtable();

    static {
        // Steps by two over id and text pairs. Hashtable.put keeps the later text if an id is
        // repeated.
        for (int i = 0; i < TEXTS.length; i += 2)
            table.put(TEXTS[i], TEXTS[i + 1]);
    }

    public static String get(int id) {
        // Returns null for an id that is not in the table. Example: get(17526) gives "," and
        // get(19426) gives "]".
        return (String) table.get(Integer.valueOf(id));
    }
}
