// Stand-in for the host (the game site's client program): a document the host can open.
//
public class Document {
    public final String address;

    private Document(String address) {
        this.address = address;
    }

    public static Document create(String address, GameHost host) {
        return new Document(address);
    }
}
