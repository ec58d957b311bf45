package com.dallator.imagereactor;

import com.dallator.apache.xerces.impl.dv.util.Base64;
import com.dallator.pdfreactor.legacy.PDFreactor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet provides the functionality for the ImageReactor web demo.
 * For image formats the page parameter determines what to output:
 * <ul>
 * <li>missing or 0: an HTML fragment showing all pages as inline images,
 * each linking to its single page</li>
 * <li>1 or more: the requested page as an image file to download</li>
 * </ul>
 */
@SuppressWarnings("serial")
public class ImageReactorServlet extends HttpServlet {
	
	@Override
	public void init() throws ServletException {
		super.init();
		/* Warm up the renderer with three throwaway renderings.
		 * Failures are ignored.
		 */
		for (int i = 0; i < 3; i++) {
			try {
				PDFreactor pr = new PDFreactor();
				pr.setOutputFormat(6, 1280, -1);
				pr.renderDocumentFromContentAsArray("<html><body>abc</body></html>");
			} catch(Exception e) {
				// ignore
			}
		}
	}
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doInternal(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doInternal(request, response);
	}
	
	private void doInternal(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			/* URL of source HTML on the local server, selected by docid (0 to 2).
			 */
			int docid = getInt(request,"docid",2);
			String url = "http://localhost:"+request.getLocalPort()+"/"+docid+"/";
			
			/* Determine output format from the format parameter.
			 */
			int outputFormatParam = getInt(request,"format");
			int outputFormat;
			if (outputFormatParam == 0) {
				outputFormat = 0;
			} else if (outputFormatParam == 1) {
				outputFormat = 8;
			} else if (outputFormatParam == 2) {
				outputFormat = 7;
			} else if (outputFormatParam == 4) {
				outputFormat = 1;
			} else if (outputFormatParam == 5) {
				outputFormat = 5;
			} else {
				outputFormat = 6; // default
			}
			/* Determine output width and viewport width.
			 */
			int outputWidth = getInt(request,"owidth");			
			int viewportWidth = getInt(request,"vpwidth");
			int page = getInt(request,"page");
			
			PDFreactor pr = new PDFreactor();
			pr.setOutputFormat(outputFormat, outputWidth, -1);
			pr.setContinuousOutput(viewportWidth, -1);
			pr.setJavaScriptMode(4);
			
			if (outputFormat == 8
					|| outputFormat == 0) {
	
				/* PDF and TIFF are returned as a single document.
				 */
				byte[] doc = pr.renderDocumentFromURL(url);
				if (outputFormat == 0) {
				response.setHeader("Content-Type","application/pdf");
				} else {
					response.setHeader("Content-Disposition","attachment; filename=document.tiff");
				}
				OutputStream os = response.getOutputStream();
				os.write(doc);
				os.close();
	
			} else {
				
				String ext;
				if (outputFormat == 1) {
					ext = "jpg";
				} else if (outputFormat == 5) {
					ext = "gif";
				} else {
					ext = "png";
				}
				
				/* For the other formats PDFreactor returns one byte array
				 * per page.
				 */
				if (page < 1) {
					// Requested: All pages (page parameter missing or 0)
					byte[][] imgs = pr.renderDocumentFromURLAsArray(url);
					// The simplest approach is to write an HTML document to display the pages:
					PrintWriter w = response.getWriter();
					// A very simple HTML page is created in below for loop showing the images
					// and including a link for viewing a single page:
					page = 0;
					for (byte[] img : imgs) {
						++page;
						w.println("<div class=\""+(viewportWidth > 0?"continuous":"paged")+"Container\"><a href=\""
                            + "/imgdemo/?format="+outputFormatParam+"&owidth="+outputWidth+"&vpwidth="+viewportWidth+"&page="
                            +page+"&docid="+docid+"\">"
                            + ("page"+page+"."+ext)
                            + "<br/>"
                            + "<img src=\"data:image/"+ext+";base64,"
                            + Base64.encode(img)+ "\""
                            + " class=\""+(viewportWidth > 0?"vpimg":"pageimg")+"\" /></a></div>"
						);
					}
					w.close();
				} else {
					pr.setPageOrder(""+page);
					byte[] img = pr.renderDocumentFromURL(url);
					response.setHeader("Content-Disposition","attachment; filename=page"+page+"."+ext);
					OutputStream os = response.getOutputStream();
					os.write(img);
					os.close();
				}
			}
	
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Obtains a non-negative integer value from a parameter.
	 * @param request Request to get the parameter from.
	 * @param param Parameter name.
	 * @return The parsed value, or 0 if not set, not a number or negative.
	 */
	private int getInt(HttpServletRequest request, String param) {
		return getInt(request, param, -1);
	}

	/**
	 * Obtains a non-negative integer value from a parameter.
	 * @param request Request to get the parameter from.
	 * @param param Parameter name.
	 * @param max Largest allowed value; negative means no limit.
	 * @return The parsed value, or 0 if not set, not a number or out of range.
	 */
	private int getInt(HttpServletRequest request, String param, int max) {
		int val = 0;
		if (param != null) {
			param = request.getParameter(param);
			if (param != null) {
				try {
					val = Integer.parseInt(param);
					if (max < 0) {
						max = Integer.MAX_VALUE;
					}
					if (val < 0 || val > max) {
						val = 0;
					}
				} catch(Exception e) {}
			}
		}
		return val;
	}

}
