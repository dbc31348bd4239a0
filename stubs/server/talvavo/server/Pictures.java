// Replacement backend's pictures: a placeholder PNG drawn for each image address, and the share QR code (zxing).
package talvavo.server;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

class Pictures {
    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A solid picture whose colour follows the address, with a light disc; frames keep a clear middle. */
    static byte[] png(String address, int w, int h) throws IOException {
        w = Math.max(8, Math.min(w > 0 ? w : h > 0 ? h : 96, 1024));
        h = Math.max(8, Math.min(h > 0 ? h : w, 1024));
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((address.hashCode() & 0xff) / 255f, 0.55f, 0.8f));
        g.fillRect(0, 0, w, h);
        if (address.contains("/frame/")) {
            g.setComposite(AlphaComposite.Clear);
            g.fillRect(w / 10, h / 10, w - w / 5, h - h / 5);
        } else {
            g.setColor(new Color(255, 255, 255, 160));
            g.fillOval(w / 4, h / 4, w / 2, h / 2);
        }
        g.dispose();
        return write(img);
    }

    static byte[] qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                img.setRGB(x, y, m.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        return write(img);
    }

    private static byte[] write(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
