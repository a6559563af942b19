/*
 * Dispatches generic servlet calls by method name. The one known method, pushRepairOrder, takes
 * the company code, employee id and file name from the JSON request parameters and passes them to
 * the OWS context of the Ford service. It returns no payload.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.fernausoft.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generic receiver "Ford::OWS": pushRepairOrder (company-code, employee-id, filename of the repair
 * order in the DMS tmp folder) hands a repair order of the DMS to OWS.
 */
public class GenericOWSMessageReceiver implements GenericServlet {

	private final FordService fordService;

	public GenericOWSMessageReceiver(FordService fordService) {
		this.fordService = fordService;
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		try {
			switch (method) {
				case "pushRepairOrder": {
					JSONObject requestParameter = parameter.getRequestParameter();
					// The three keys are checked before the OWS call. getInt and getString below
					// can still throw JSONException for a value of the wrong type, which the catch
					// turns into a GenericException.
					JSONUtils.requireParametersNonNull(requestParameter, "company-code", "employee-id", "filename");
					fordService.getOwsContext().pushRepairOrder(requestParameter.getInt("company-code"), requestParameter.getInt("employee-id"), requestParameter.getString("filename"));
					return GenericServletResponse.VOID;
				}
				default: {
					// Any other method name is reported with NO_SUCH_METHOD and the given name.
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
				}
			}
		}
		catch (JSONException e) {
			// JSON and OWS errors are both wrapped, so the caller only ever sees GenericException.
			throw new GenericException(e);
		}
		catch (OWSException e) {
			throw new GenericException(e);
		}
	}
}
