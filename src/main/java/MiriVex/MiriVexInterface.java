package MiriVex;

import java.util.ArrayList;

public interface MiriVexInterface {
	/**
	 * Interface fields are implicitly static and final, so every implementation reports this same
	 * version.
	 */
	public final String protocolVersion = "1.0";
	public ArrayList<JHModel> getModelList() throws Exception;
	/**
	 * Every method takes modelName before userName, while the MiriVex_2 requests send the user
	 * first.
	 */
	public String getUserModel(String modelName, String userName) throws Exception;
	public String addUserModel(String modelName, String userName, String modelText) throws Exception;
	public String removeUserModel(String modelName, String userName) throws Exception;
	public String runInference(String modelName, String userName, String inferenceType, ArrayList<String> evidenceList, String queryVariable) throws Exception;
	
	public String addStateToModel(String modelName, String userName, String stateVariable, String stateValue) throws Exception;
	public String removeStateFromModel(String modelName, String userName, String stateVariable) throws Exception;

	/**
	 * Version of the protocol this client speaks, so that the client can
	 * verify it's capable of talking to the server before launching into
	 * additional commands.
	 */
	public String getProtocolVersion();
	
	public String verifyModel(String modelName, String userName, String verifyType) throws Exception;
}
