package com.dallator.eong.util.build;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import javax.imageio.ImageIO;

public class SplashScreen {
	
	

	public static void main(String[] args) throws Throwable {
		SplashScreen splash=new SplashScreen();
		splash.setDirectory("c:\\splash\\");
		splash.setVersion("1.0.1234");
		splash.generateSplashScreen();
	}
	
	/**
	 * Set through setDirectory before generateSplashScreen; a file path is also accepted, and its
	 * parent directory is used.
	 */
	private String directory=null;
	/**
	 * Stays null until setVersion is called, and drawString needs a non-null string.
	 */
	private String versionText=null;
	private boolean localBuild=true;
	
	public void setDirectory(String directory) {
		this.directory=directory;
	}
	
	public void setVersion(String version) {
		this.versionText="Version: "+version;
	}
	
	public void setLocalBuild(String value) {
		// True only when the value is the literal text "${localBuild}", compared ignoring case;
		// null or any other text selects the non-local branch.
		this.localBuild=value!=null && value.equalsIgnoreCase("${localBuild}");
	}
	
	public void generateSplashScreen() {
		try {
			File file=new File(directory);
			directory=file.getAbsolutePath();
			if (!file.isDirectory()) {
				directory=file.getParentFile().getAbsolutePath();
			}
			file=new File(directory,"background.png");
			BufferedImage image=ImageIO.read(file);
			// Input images are deleted as soon as they are read, so a second run in the same
			// directory fails at ImageIO.read.
			file.delete();
			Graphics2D g2=(Graphics2D)image.getGraphics();
			g2.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_DITHERING,RenderingHints.VALUE_DITHER_DISABLE);
			g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
			g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
			g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,RenderingHints.VALUE_STROKE_DEFAULT);
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
			g2.setColor(Color.BLACK);
			AffineTransform transform=AffineTransform.getTranslateInstance(11,29);
			file=new File(directory,"full.png");
			RenderedImage full=ImageIO.read(file);
			g2.drawRenderedImage(full,transform);
			file.delete();
			int y=70;
			int inner=15;
			Font font=new Font("DIN-Bold",Font.BOLD,14);
			g2.setFont(font);
			// Right-aligned with a 15-pixel margin: for a 400-pixel-wide image and a
			// 100-pixel-wide string, x is 400-15-100 = 285.
			g2.drawString(versionText,image.getWidth()-inner-g2.getFontMetrics(font).stringWidth(versionText),y);
			font=new Font("DIN-Bold",Font.PLAIN,10);
			g2.setFont(font);
			g2.drawString("Copyright \u00a9 2009-"+Calendar.getInstance().get(Calendar.YEAR)+" Example Corp",10,image.getHeight()-10);
			// Written before the setup text is drawn, so splashscreen.png lacks that message while
			// every frame and the GIF include it.
			ImageIO.write(image,"png",new File(directory,"splashscreen.png"));
			String setupText="Performing initial setup...";
			Font setupFont=new Font("DIN-Bold",Font.PLAIN,12);
			g2.setFont(setupFont);
			g2.drawString(setupText,image.getWidth()-inner-g2.getFontMetrics(setupFont).stringWidth(setupText),105);
			
			if (localBuild) {
				int i=0;
				file=new File(directory,i+".png");
				// Frames are drawn onto the same image without clearing it, so each saved frame
				// shows every earlier frame beneath it. Numbering must run from 0.png without
				// gaps, because the loop stops at the first missing number.
				while (file.exists()) {
					RenderedImage frame=ImageIO.read(file);
					g2.drawRenderedImage(frame,transform);
					file.delete();
					ImageIO.write(image,"png",new File(directory,"frame"+(i++)+".png"));
					file=new File(directory,i+".png");
				}
				// ".bat" when the path separator is a backslash, otherwise ".sh"; setExecutable is
				// needed for the shell script to run.
				file=new File(directory,"makeGIF."+(File.separatorChar=='\\'?"bat":"sh"));
				FileWriter writer=new FileWriter(file);
				writer.write("convert -delay 50 -loop 0 frame*.png splashscreen.gif\n");
				writer.flush();
				writer.close();
				file.setExecutable(true);
				Process process=Runtime.getRuntime().exec(file.getAbsolutePath(),null,new File(directory));
				InputStream error=process.getErrorStream();
				InputStream progress=process.getInputStream();
				BufferedReader processReader=new BufferedReader(new InputStreamReader(progress));
				String line;
				while ((line=processReader.readLine())!=null);
				processReader.close();
				BufferedReader errorReader=new BufferedReader(new InputStreamReader(error));
				while ((line=errorReader.readLine())!=null);
				errorReader.close();
				process.waitFor();
				file.delete();
				// Removes every file whose name starts with "frame", in any case, and this
				// includes files not written by this run.
				File[] files=new File(directory).listFiles();
				for (i=0; i<files.length; i++) {
					if(files[i].getName().toLowerCase().startsWith("frame")) {
						files[i].delete();
					}
				}
			} else {
				ImageIO.write(image,"png",new File(directory,"splashscreen.gif"));
			}
			g2.dispose();
		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

}
