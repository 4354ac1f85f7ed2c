/*
 * Builds the legacy getInfo query for a meeting. prepare keeps the parameter map, puts the meeting
 * ID into the path and appends each non-null map entry as a URL-encoded query parameter after a
 * fixed android=true flag. getParams hands the kept map back, so the same query can be rebuilt
 * against another host.
 */
package unnamed;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GetInfoResource extends BaseRestRequest {
	public enum GetInfoParam {
		MeetingID,PhoneInfo, UserID, MachineID, First, Last, Email
	}

	private Map<String, String> params;
	
	/**
	 * Skips null values; otherwise appends &name=value with URLEncoder's '+' for spaces turned
	 * into %20, e.g. "Ann Lee" becomes Ann%20Lee. Names are appended unencoded.
	 */
	private void appendParam(StringBuffer query, String name, String value) {
		if(value != null) {
			query.append("&");
			query.append(name.toString());
			query.append("=");
			try {
				query.append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
			} catch (UnsupportedEncodingException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	@Override
	public void prepare(String scheme, Map<String, String> params) {
		this.params = params;
		String meetingID = params.get(GetInfoParam.MeetingID.name());
		String path = "/meeting/getInfo/" + meetingID;
		StringBuffer query = new StringBuffer("android=true");
		
		// Each entry is sent, MeetingID included, in the map's iteration order.
		for(String param : params.keySet()) {				
			appendParam(query,param,params.get(param));		
		}
	
		try {
			URI uri2 = new URI(scheme);
			uri = new URI(
			uri2.getScheme()!=null?uri2.getScheme():"https",
			uri2.getHost() != null?uri2.getHost():scheme, path, null, null);
			// The already encoded query is joined as raw text after the constructor has quoted the
			// path.
			uri = new URI(uri.toString() + "?" + query.toString());
		} catch (URISyntaxException e) {
			Log2.error(
					"Unable to create URI for resource AttendeeInfoResource", e);
		}
	}
	
	public Map<String,String> getParams() {
		return this.params;
	}
}
