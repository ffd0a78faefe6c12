/*
 * Checks Layer on small sheets built byte by byte in GameScreen.resourceData: measuring frames,
 * stepping through an animation, finding boxes by type and index, and drawing boxes and tiles into
 * an Image whose pixels are read back. The emulator is started first because Image and Graphics
 * need its device.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class LayerTest {

    @BeforeClass
    public static void device() throws Exception {
        Phone.device();
    }

    // colours: none, red (4444), green; anim 0: two frames, the second lifted 3 pixels and with a
    // box of type 8 and a sloped surface of type 16; anim 1: one empty frame
    static Layer sprites() {
        // Read from start 1, colour 1 is the bytes 0x00, 0xff, taken little-endian as 0xff00,
        // which is opaque red, and colour 2, 0xf0f0, is opaque green. Frame 0 has one red box from
        // (-2,-4) to (2,0).
        GameScreen.resourceData = new byte[] {9,
            3, 0, 0, (byte) 0x00, (byte) 0xff, (byte) 0xf0, (byte) 0xf0,
            2,
            2,
            0, 1, 0, -2, -4, 2, 0, 1,
            -3, 3, 0, 0, -1, 4, 1, 2, 8, -5, -5, 5, 5, 0, 16, 0, -2, 6, -6, 0,
            1,
            0, 0};
        return new Layer(1, false);
    }

    @Test
    public void measuresTheDrawnBoxesOfTheChosenFrame() {
        Layer layer = sprites();
        layer.setFrame(0, 1);
        layer.measure();
        // Only frame 1's type 0 box, from (0,-1) to (4,1), is counted, which gives width 4 and
        // height 2; -3 is the frame's first byte.
        assertArrayEquals(new int[] {0, -1, 4, 1, 4, 2, -3},
            new int[] {layer.left, layer.top, layer.right, layer.bottom, layer.width, layer.height, layer.offset});
        layer.setFrame(1, 0);
        layer.measure();
        assertEquals(0, layer.width);
    }

    @Test
    public void stepsThroughTheFramesOfTheCurrentAnimation() {
        Layer layer = sprites();
        layer.setFrame(0, 0);
        assertEquals(2, layer.getFrameCount());
        assertEquals(1, layer.getFrame(1));
        assertEquals(-1, layer.getFrame(2));
    }

    @Test
    public void findsBoxesByTypeAndIndex() {
        Layer layer = sprites();
        assertArrayEquals(new byte[] {-5, -5, 5, 5}, layer.getFrameRect(0, 1, 8, 0));
        // Mask 24 matches both the type 8 box and the type 16 box, and index -1 counts down past
        // every match, so the last match is returned.
        assertArrayEquals(new byte[] {0, -2, 6, -6}, layer.getFrameRect(0, 1, 24, -1));
        // The count stops at 0, which is not below -1, so asking for a second type 8 box gives
        // null.
        assertNull(layer.getFrameRect(0, 1, 8, 1));
        assertNull(layer.getFrameRect(0, 0, 4, -1));
    }

    @Test
    public void drawsFramesOnScreenAndInTheViewBelowTheHud() {
        Layer layer = sprites();
        Image image = Image.createImage(128, 128);
        Graphics g = image.getGraphics();
        Layer.setTarget(g);
        layer.drawFrame(0, 0, 10, 10, false);
        assertEquals(0xff0000, pixel(image, 10, 8));
        layer.draw(0, 0, 10, 10);
        // Drawn on screen, the box filled x 8 to 11 and y 6 to 9; drawn in the view it lands 28
        // pixels lower.
        assertEquals(0xff0000, pixel(image, 10, 36));
        // a frame drawn in the view never reaches into the HUD
        g.setClip(0, 0, 128, 128);
        // At y 1 the box would span rows 25 to 28, but the play area's clip starts at row 28, so
        // row 27 stays white.
        layer.draw(0, 0, 20, 1);
        assertEquals(0xffffff, pixel(image, 20, 27));
        // a changed colour is used once paletteIndex is -1
        layer.colors[1] = (short) 0xf0f0;
        layer.paletteIndex = -1;
        // drawFrame with inView false keeps whatever clip drawRegion left, so the clip is widened
        // first.
        g.setClip(0, 0, 128, 128);
        layer.drawFrame(0, 0, 40, 40, false);
        assertEquals(0x00ff00, pixel(image, 40, 38));
    }

    @Test
    public void drawsTilesMirroredAndUpsideDown() {
        // one tile: red on its top-left pixel, green elsewhere
        byte[] data = new byte[1 + 6 + 1 + 64];
        data[0] = 3;
        data[3] = (byte) 0x00;
        data[4] = (byte) 0xff;
        data[5] = (byte) 0xf0;
        data[6] = (byte) 0xf0;
        data[7] = 1;
        // Colour 0 has alpha 0. Every tile pixel is colour 2 except byte 8, the first pixel, which
        // is colour 1.
        java.util.Arrays.fill(data, 9, 72, (byte) 2);
        data[8] = 1;
        GameScreen.resourceData = data;
        Layer tiles = new Layer(0, true);
        Image image = Image.createImage(32, 8);
        Layer.setTarget(image.getGraphics());
        tiles.drawCell(0, 0, 0, 8, 8, 0);
        tiles.drawCell(0, 8, 0, 8, 8, 0x2000);
        tiles.drawCell(0, 16, 0, 8, 8, 0x4000);
        assertEquals(0xff0000, pixel(image, 0, 0));
        assertEquals(0x00ff00, pixel(image, 8, 0));
        // Mirrored, the red pixel moves to column 7 of the cell drawn at x 8.
        assertEquals(0xff0000, pixel(image, 15, 0));
        assertEquals(0xff0000, pixel(image, 16, 7));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
