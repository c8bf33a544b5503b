package unnamed;
import org.junit.Test;
public class DebugTest {
    static void shot(String name) throws Exception {
        Thread.sleep(300);
        Object d = org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay();
        Object img = d.getClass().getMethod("getDisplayImage").invoke(d);
        java.awt.Image awt = (java.awt.Image) img.getClass().getMethod("getImage").invoke(img);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(132, 176, 2);
        b.getGraphics().drawImage(awt, 0, 0, null);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/shots/" + name + ".png"));
    }
    @Test
    public void look() throws Exception {
        new java.io.File("/tmp/shots").mkdirs();
        Phone.wipeSaves();
        Phone phone = Phone.start();
        phone.waitFor("lang", () -> phone.scene() == 4); shot("a-lang");
        phone.press(Phone.FIRE);
        phone.waitFor("snd", () -> phone.scene() == 3); shot("b-sound");
        phone.press(Phone.FIRE);
        phone.waitFor("logo", () -> phone.integer("SequenceScreen", "state") == 69); shot("c-logo");
        phone.press('5');
        phone.waitFor("splash", () -> phone.integer("SequenceScreen", "state") == 1); shot("d-splash");
        phone.press('5');
        phone.waitFor("intro", () -> phone.integer("SequenceScreen", "state") == 2); Thread.sleep(2000); shot("e-intro");
        phone.press('5');
        phone.waitFor("title", () -> phone.integer("SequenceScreen", "state") == 3); shot("f-title");
        phone.press('5');
        phone.waitFor("menu", () -> phone.scene() == 0); shot("g-menu");
        phone.choose(16); phone.waitFor("help", () -> phone.scene() == 9); shot("h-help");
        phone.press(Phone.RIGHT_SOFT); phone.waitFor("menu", () -> phone.scene() == 0);
        phone.choose(13); phone.waitFor("practice", () -> phone.scene() == 2); shot("i-practice");
        phone.choose(29); Thread.sleep(1000); shot("j-lockhelp");
        phone.press(Phone.LEFT_SOFT); Thread.sleep(500); phone.press(Phone.LEFT_SOFT); Thread.sleep(1500); shot("k-lock");
        phone.press(Phone.RIGHT_SOFT); Thread.sleep(800); shot("l-pause");
    }
}
