// The BillardManager class is the billard variant of GameApplet.
//
public class BillardManager extends GameApplet {}
