package de.pridanex.core.service.manufacturer.psa.speeder;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import de.lanvotix.globals.Brand;

/**
 * /speeder/Control?execType=n starts a Speeder run: 1 the initial report of one company and brand
 * (parameters company and brand, e.g. citroen; it runs in the background), 2 to 4 the weekly stock, daily
 * stock and sales reports of all configured companies and brands. The answer is "OK", or the error code
 * and message of the run (HTTP 500), or HTTP 400 for missing or wrong parameters.
 */
public class ControlServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ControlServlet.class);

	private final transient SpeederContext speederContext;

	public ControlServlet(SpeederContext speederContext) {
		
		this.speederContext = speederContext;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		String execType = req.getParameter("execType");
		resp.setContentType("text/plain;charset=UTF-8");
		
		if(execType == null || execType.length() != 1) {
			
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().write("Parameter execType fehlt");
			return;
		}
		
		try {
			
			if(execType.charAt(0) == SpeederContext.DMSEXEC_INITIALSTOCK) {
				
				if(req.getParameter("company") == null || req.getParameter("brand") == null) {
					
					resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					resp.getWriter().write("Parameter company und brand werden für execType 1 benötigt");
					return;
				}
				speederContext.sendInitialData(Integer.parseInt(req.getParameter("company")), Brand.valueOf(req.getParameter("brand").toUpperCase()));
			} else {
				
				speederContext.executeCommunicationType(execType.charAt(0));
			}
			resp.getWriter().write("OK");
			
		} catch(IllegalArgumentException e) {
			
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			resp.getWriter().write("Ungültige Firma " + req.getParameter("company") + " oder Marke " + req.getParameter("brand"));
			
		} catch(ExecuteCommunicationTypeException e) {
			
			logger.error("Speeder-Lauf " + execType + " fehlgeschlagen", e);
			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			resp.getWriter().write(e.getCode() + ": " + e.getMessage());
		}
	}
}
