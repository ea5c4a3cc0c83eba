import java.awt.Image;
import java.io.InputStream;
import javax.imageio.ImageIO;

// Stand-in for the host (the game site's client program): a named resource of the game.
//
public class Resource {
    private final String name;

    public Resource(String name) {
        this.name = name;
    }

    // the image under this name on the classpath, or null when there is none
    public Image getImage() {
        try (InputStream in = Resource.class.getClassLoader().getResourceAsStream(name)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            return null;
        }
    }
}
