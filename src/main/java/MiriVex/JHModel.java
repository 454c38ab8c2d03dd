package MiriVex;

public class JHModel {
	private String userName = null;
	private String modelName = null;
	
	public JHModel(String userName, String modelName) {
		this.userName = userName;
		this.modelName = modelName;
	}
	
	/**
	 * Parses the form built by getReplayString, e.g. "[m1,u1]" gives model m1 and user u1.
	 */
	public JHModel(String modelSpecString) {
		// Strip brackets [ and ]
		// Should probably do more checking here, but will assume the
		// input is well formed
		modelSpecString = modelSpecString.substring(1, modelSpecString.length() - 1);

		// Fewer than two fields throws ArrayIndexOutOfBoundsException.
		String[] split = modelSpecString.split(",");
		userName = split[1];
		modelName = split[0];		
	}
	
	public String getUserName() {
		return userName;
	}
	
	public String getModelName() {
		return modelName;
	}
	
	public String getReplayString() {
		return "[" + modelName + "," + userName + "]";
	}

}
