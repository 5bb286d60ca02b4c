/*
 * Carries data for a lock, plus the gateway id looked up through GetParam when the DID's parameter
 * "37" is neither of the two listed codes.
 */
package com.melrato.keybutler.ota.model;

import quaretor.param.GetParam;

public class Downlink {
	public String DID;
	public final String data;
	public String gateway_id;

	public Downlink(String DID, String data, boolean IsDID_Assign) {
		this.DID = DID;
		this.data = data;
		String DeviceModel = new GetParam().GetValue(DID, "37");
		gateway_id = "";

		if (!(DeviceModel.equals("00000000") || DeviceModel.equals("00000001"))) 
		{
				String GatewayID = new GetParam().GetValue(DID, "39");
				gateway_id = GatewayID;
		}		
		// DID is cleared only after both lookups, so those lookups still use the DID that was
		// passed in.
		if (IsDID_Assign == false)
		{
			this.DID = "";
		}
	}
}
