import com.mascotcapsule.micro3d.v3.Graphics3D;
import javax.microedition.lcdui.Image;

/** The Graphics3D that the 3D passes draw into: bound to an image of the screen's size. */
public class OffscreenBuffer extends Graphics3D {
	private final Image image;

	public OffscreenBuffer(int width, int height) {
		image = Image.createImage(width, height);
	}

	public final void prepare() {
		// Each call binds a new Graphics of the image, with the whole image as clip.
		bind(image.getGraphics());
	}
}
