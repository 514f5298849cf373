/*
 * Writes a screenshot of the desktop to the given file, choosing a capture method by operating
 * system. On macOS it captures the main screen with AWT Robot and encodes it through ImageIO. On
 * Windows and other systems it runs an external capture program and waits for it to exit, so the
 * call returns only after that program finishes.
 */
package com.landelix.agent;

import com.landelix.core.util.Os;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class ScreenshotUtils
{

  public static void takeScreenshot(File file, int display)
      throws AWTException, IOException, InterruptedException
  {
    // This branch ignores display and captures the default screen at its full size.
    if (Os.isOSX) {
      Toolkit toolkit = Toolkit.getDefaultToolkit();
	    Dimension screenSize = toolkit.getScreenSize();
	    Rectangle screenRect = new Rectangle(screenSize);
      Robot robot = new Robot();
      BufferedImage image = robot.createScreenCapture(screenRect);

      String fileName = file.getName();
      int lastDot = fileName.lastIndexOf(".");
      String extension = null;
      // The image format follows the file suffix; a name with no dot or one ending in a dot falls
      // back to jpeg, e.g. a.png gives png and a. gives jpeg.
      if (lastDot != -1 && lastDot < fileName.length()) {
          extension = fileName.substring(lastDot + 1);
      }
      if (extension == null || extension.isEmpty()) {
          extension = "jpeg";
      }

      // Get the first writer that supports this format
      ImageWriter writer = null;
      Iterator iter = ImageIO.getImageWritersBySuffix(extension);
      if (iter.hasNext()) {
          writer = (ImageWriter) iter.next();
      }

      // Prepare output file
      ImageOutputStream ios = ImageIO.createImageOutputStream(file);
      writer.setOutput(ios);
      ImageWriteParam iwp = writer.getDefaultWriteParam();
      // Explicit mode is needed for setCompressionQuality to apply; 0.25 is on ImageIO's scale of
      // 0 to 1.
      iwp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      iwp.setCompressionQuality(0.25f);
      writer.write(null, new IIOImage(image, null, null), iwp);
      // Flushing before close pushes any buffered image bytes into the file.
      ios.flush();
      writer.dispose();
      ios.close();
    } else if (Os.isWin) {
        // Runs a capture program from a fixed install path with options to capture the desktop and
        // save to the file; waitFor blocks until it exits.
        ProcessBuilder pb = new ProcessBuilder("c:\\Program Files\\MiniCap\\MiniCap.exe", "-compress", "3", "-exit", "-capturedesktop", "-save", file.getAbsolutePath());
        Process process = pb.start();
        process.waitFor();
    } else {
        // Capture the given X display with scrot
        ProcessBuilder pb = new ProcessBuilder("/usr/bin/scrot", "-q", "25", file.getAbsolutePath());
        // The X display number picks the screen, e.g. display 5 gives DISPLAY=:5; -q 25 sets
        // scrot's image quality.
        pb.environment().put("DISPLAY", ":" + display);
        Process process = pb.start();
        process.waitFor();
    }
  }
}
