/*
 * Shows a short text or count as a badge on the application's taskbar icon through
 * java.awt.Taskbar, found by reflection once in the static block, which also records which of two
 * badge kinds the platform supports. updateBadge uses the platform's text badge when available and
 * otherwise draws the text in a 32-pixel circle and attaches that image to the constructor's
 * window. setCount and clear format or null the text and then call updateBadge.
 */
package com.dallator.util.awt;

import com.dallator.util.TextUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.Window;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.Objects;

import javax.swing.UIManager;

class TaskbarBadge {
  private static final Object taskbar;
  private static final boolean badgeTextSupported, windowBadgeSupported;
  private static final Method setIconBadgeMethod, setWindowIconBadgeMethod;

  // java.awt.Taskbar is resolved reflectively because it may not be available at runtime
  static {
    Object t = null;
    boolean bts = false, wbs = false;
    Method sibm = null, swibm = null;

    try {
      Class<?> tc = Class.forName("java.awt.Taskbar");
      // getTaskbar is static, hence the null receiver; where taskbar support is lacking it throws,
      // and the catch below leaves every flag false.
      t = tc.getDeclaredMethod("getTaskbar").invoke(null);

      if(t != null) {
        Class<?> fc = Class.forName("java.awt.Taskbar$Feature");
        bts = (Boolean)tc.getMethod("isSupported", fc).invoke(t, fc.getField("ICON_BADGE_TEXT").get(null));
        wbs = (Boolean)tc.getMethod("isSupported", fc).invoke(t, fc.getField("ICON_BADGE_IMAGE_WINDOW").get(null));

        if(bts) {
          sibm = tc.getMethod("setIconBadge", String.class);
        }

        if(wbs) {
          swibm = tc.getMethod("setWindowIconBadge", Window.class, Image.class);
        }
      }
    } catch(Exception | LinkageError ex) {
    }

    taskbar = t;
    badgeTextSupported = bts;
    windowBadgeSupported = wbs;
    setIconBadgeMethod = sibm;
    setWindowIconBadgeMethod = swibm;
  }

  private final int                        iconSize = 32;
  private final Color                      defaultBackground;
  /**
   * The point size only affects outline precision, because renderBadgeImage rescales the outline
   * to fit the icon.
   */
  private final Font                       badgeFont = new Font("SansSerif", Font.BOLD, 1000);
  private final FontRenderContext          fontRenderContext = new FontRenderContext(null, true, true);
  private final Window                     window;
  private       String                     text;
  private       Color                      backgroundColor, textColor;

  TaskbarBadge(final Window window) {
    this.window = window;
    final Color defaultBackground = UIManager.getColor("TextPane.background");
    this.defaultBackground = defaultBackground != null ? defaultBackground : Color.WHITE;
  }

  void clear() {
    updateBadge(null, null, null);
  }

  void setCount(final int count, final Color backgroundColor, final Color textColor) {
    final String badgeText;

    // Examples: 0 or -3 give null and clear the badge, 999 gives "999", 1500 gives "1k" by integer
    // division, 99999 gives "99k", and 100000 or more gives "!!".
    if(count <= 0) {
      badgeText = null;
    } else if(count >= 100000) {
      badgeText = "!!";
    } else if(count >= 1000) {
      badgeText = count / 1000 + "k";
    } else {
      badgeText = count + "";
    }

    updateBadge(badgeText, backgroundColor, textColor);
  }

  void updateBadge(final String text, final Color backgroundColor, final Color textColor) {
    if(!badgeTextSupported && !windowBadgeSupported) {
      return;
    }

    if(Objects.equals(text, this.text) && Objects.equals(backgroundColor, this.backgroundColor) && Objects.equals(textColor, this.textColor)) {
      return;
    }

    // The new values are stored before the platform call, so a call that fails is not retried for
    // identical arguments.
    this.text = text;
    this.backgroundColor = backgroundColor;
    this.textColor = textColor;

    final String badgeText = TextUtils.isEmpty(text) ? null : text;

    if(badgeTextSupported) {
      try {
        setIconBadgeMethod.invoke(taskbar, badgeText);
      } catch(Exception | LinkageError ex) {
      }

      // When the text badge is supported the colors are not used and no image is rendered.
      return;
    }

    if(windowBadgeSupported) {
      final BufferedImage image = renderBadgeImage(badgeText, backgroundColor, textColor);

      try {
        setWindowIconBadgeMethod.invoke(taskbar, this.window, image);
      } catch(Exception | LinkageError ex) {
      }
    }
  }

  private BufferedImage renderBadgeImage(final String text, final Color backgroundColor, final Color textColor) {
    if(text == null) {
      return null;
    }

    final Color backgroundColor2 = backgroundColor != null ? backgroundColor : defaultBackground;
    final Color textColor2;

    // Example for the derived color: blue (0,0,255) sums to 255 with green 0, giving white text;
    // pure green (0,255,0) fails the green test and mid gray (128,128,128) sums to 384, both
    // giving black.
    if(textColor != null) {
      textColor2 = textColor;
    } else {
      // light text on dark, non-greenish backgrounds, dark text otherwise
      if(backgroundColor2.getRed() + backgroundColor2.getGreen() + backgroundColor2.getBlue() <= 382 && backgroundColor2.getGreen() < 160) {
        textColor2 = Color.WHITE;
      } else {
        textColor2 = Color.BLACK;
      }
    }

    final Shape shape = badgeFont.createGlyphVector(fontRenderContext, text).getOutline();
    final Rectangle2D bounds = shape.getBounds2D();
    // Short texts get a smaller area: one character gives 32 × 60 / 100 = 19.2 pixels, two give
    // 22.4, three 25.6, and five or more the full 32.
    final float size = iconSize * (100f - 2 * Math.max(0, 25 - (text.length() * 5))) / 100f;
    final double w, h, scale;

    // The longer side of the outline is fitted to size and the other is scaled to keep its aspect
    // ratio.
    if(bounds.getWidth() > bounds.getHeight()) {
      w = size;
      h = (size * bounds.getHeight()) / bounds.getWidth();
      scale = size / bounds.getWidth();
    } else {
      h = size;
      w = (size * bounds.getWidth()) / bounds.getHeight();
      scale = size / bounds.getHeight();
    }

    final BufferedImage image = GraphicsUtil.createCompatibleImage(iconSize, iconSize, true);
    final Graphics2D graphics = (Graphics2D)image.getGraphics();
    GraphicsUtil.applyDefaultRenderHints(graphics);

    graphics.setColor(backgroundColor2);
    graphics.fillOval(0, 0, iconSize, iconSize);

    // Applied to the outline in reverse order: shift its bounds to the origin, scale it, then
    // center it within the circle.
    graphics.translate((iconSize - w) / 2, (iconSize - h) / 2);
    graphics.scale(scale, scale);
    graphics.translate(-bounds.getX(), -bounds.getY());

    graphics.setColor(textColor2);
    graphics.fill(shape);

    return image;
  }
}
