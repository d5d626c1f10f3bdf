/*
 * Part of stubs/server: a stand-in for the app's API and chat servers (not the real backend).
 */
package com.cysavo.smeeth.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

/** Plain pictures for gifts, banners and reward icons: a solid circle in a colour of the path. */
final class Art {

    private Art() {
    }

    static byte[] picture(String path) {
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillOval(8, 8, 80, 80);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A one-second Lottie animation of a growing circle in a colour of the path. */
    static String animation(String path) {
        Color c = Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
        String rgb = c.getRed() / 255f + "," + c.getGreen() / 255f + "," + c.getBlue() / 255f + ",1";
        return "{\"v\":\"5.5.2\",\"fr\":30,\"ip\":0,\"op\":30,\"w\":96,\"h\":96,\"layers\":[{\"ty\":4,\"ind\":1,"
                + "\"ip\":0,\"op\":30,\"st\":0,\"ks\":{\"o\":{\"a\":0,\"k\":100},\"r\":{\"a\":0,\"k\":0},"
                + "\"p\":{\"a\":0,\"k\":[48,48,0]},\"a\":{\"a\":0,\"k\":[0,0,0]},"
                + "\"s\":{\"a\":1,\"k\":[{\"t\":0,\"s\":[20,20,100],\"i\":{\"x\":[0.5],\"y\":[1]},\"o\":{\"x\":[0.5],\"y\":[0]}},"
                + "{\"t\":30,\"s\":[100,100,100]}]}},"
                + "\"shapes\":[{\"ty\":\"el\",\"p\":{\"a\":0,\"k\":[0,0]},\"s\":{\"a\":0,\"k\":[80,80]}},"
                + "{\"ty\":\"fl\",\"c\":{\"a\":0,\"k\":[" + rgb + "]},\"o\":{\"a\":0,\"k\":100}}]}]}";
    }
}
