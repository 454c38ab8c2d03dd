package MiriVex;

import java.io.BufferedReader;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

public class MiriVex_2 implements MiriVexInterface {
	public String hostName = null;
	public int debugMode = 0;	// Default to zero -- no debugging

	/**
	 * Exactly one of hostName and ipAddress is expected to be non-null; performRequest picks the
	 * socket target by whichever is set.
	 */
	public InetAddress ipAddress = null;
	
	public int port = 0;

	/*
	 * For using host name
	 */
	public MiriVex_2(int debugMode, String hostName, int port) {
		this.debugMode = debugMode;
		this.hostName = hostName;
		this.port = port;
	}

	/*
	 * For using IP address
	 */
	public MiriVex_2(int debugMode, InetAddress ipAddr, int port) {
		this.debugMode = debugMode;
		this.ipAddress = ipAddr;
		this.port = port;
	}
	
	@Override
	public ArrayList<JHModel> getModelList() throws Exception {
		ArrayList<JHModel> modelList = new ArrayList<JHModel>();
		String m = "[model,getlist].";
		String reply = performRequest(m);
		
		/*
		 * Heroic will spit back from a requested "[model,getlist]." the
		 * string [] if there are no models in the server's database. So need
		 * to catch this and handle it.
		 */
		
		if (reply.compareTo("[]") == 0) {
			return modelList;
		}

		// Poor mans parsing...uses build in Java string manipulation functions
		reply = reply.trim();
		// Strip outer brackets
		reply = reply.substring(1, reply.length() - 1);

		/*
		 * Splitting on commas assumes well-formed replies from Heroic
		 * (model name and user name alternating).
		 */
		
		reply = reply.trim();

		if (reply.compareTo("") == 0 || reply == null) {
			// return an empty list
			return modelList;
		}

		// For example, "[[m1,u1],[m2,u2]]" loses its outer brackets and splits into
		// "[m1","u1]","[m2","u2]", which the loop takes as model/user pairs.
		String[] resultArray = reply.split(",");
		/*
		 * NOTE: this just doubles up the counter for each loop -- so I don't
		 * have to have a nested for loop here
		 */
		for (int i = 0; i < resultArray.length; i++, i++) {
			// An odd number of tokens makes i + 1 run past the end of the array and throw.
			resultArray[i] = resultArray[i].trim();
			resultArray[i + 1] = resultArray[i + 1].trim();
			
			String modelName;
			String userName;
			
			char charAtSpot;
			char lastCharAtSpot;
			
			modelName = resultArray[i];
			userName = resultArray[i + 1];

			//strip off brackets

			charAtSpot = modelName.charAt(0);
			lastCharAtSpot = modelName.charAt(modelName.length() - 1);
			// Stripping off leading and trailing brackets
			if (charAtSpot == '[') {
				modelName = modelName.substring(1, modelName.length());
			}
			if (lastCharAtSpot == ']') {
				modelName = modelName.substring(0, modelName.length() - 1);
			}

			//strip off brackets
			charAtSpot = userName.charAt(0);
			lastCharAtSpot = userName.charAt(userName.length() - 1);
			// Stripping off leading and trailing brackets
			if (charAtSpot == '[') {
				userName = userName.substring(1, userName.length());
			}
			if (lastCharAtSpot == ']') {
				userName = userName.substring(0, userName.length() - 1);
			}

			// Clean up model and username, create new JHModel
			JHModel newModel = new JHModel(userName, modelName);
			
			modelList.add(newModel);
		}
		return modelList;
	}

	@Override
	public String getUserModel(String modelName, String userName) throws Exception {
		String request = "[model,get,'" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "'].";
		// The reply must be at least two characters long; "[text]" yields "text".
		String rawModelString = performRequest(request);

		// Strip off leading and trailing brackets
		String strippedResponse = rawModelString.substring(1, rawModelString.length() - 1);
		return strippedResponse;
	}

	@Override
	public String addUserModel(String modelName, String userName, String modelSpecText) throws Exception {
		String m = "[model,add,'" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "','" + escapeQuoted(modelSpecText) + "'].";
		String reply = performRequest(m);
		
		return reply;
	}
	
	@Override
	public String removeUserModel(String modelName, String userName) throws Exception {
		String m = "[model,remove,'" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "'].";
		String reply = performRequest(m);

		return reply;
	}
	
	@Override
	public String runInference(String modelName, String userName, String inferenceType,
		ArrayList<String> states, String targetState) throws Exception {
		// Maps ddi to dd and tdi to td, keeps gdi, and sends dd for any other value.
		String newInferenceType = null;
		// There is also a possibility of using a switch for these guys.
		if (inferenceType.compareTo("ddi") == 0)
			newInferenceType = "dd";
		else if (inferenceType.compareTo("gdi") == 0)
			newInferenceType = "gdi";
		else if (inferenceType.compareTo("tdi") == 0)
			newInferenceType = "td";
		// Defaults to dd
		else
			newInferenceType = "dd";
		
		// With an empty states list this stays empty, and the request carries [].
		String jointStateVars = "";
		
		for (int i = 0; i < states.size(); i++) {
			if (i == 0)
				jointStateVars = states.get(i);
			else
				jointStateVars = jointStateVars + "," + states.get(i);
		}
		
		// States are joined with commas, and the whole list, e.g. [a,b], is escaped and quoted as
		// one argument.
		String m = "[model,run,'" + escapeQuoted(userName) + "','" +
			escapeQuoted(modelName) + "','" +
			newInferenceType + "','" +
				escapeQuoted("[" + jointStateVars + "]") + "','" +
			escapeQuoted(targetState) + "'].";
		
		String reply = performRequest(m);
		
		return reply;
	}

	public String addStateToModel(String modelName, String userName, String stateVariable, String stateDefinition) throws Exception {
		String m = "[state,add,'" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "','" + escapeQuoted(stateVariable) + "','" + escapeQuoted(stateDefinition) + "'].";
		String reply = performRequest(m);
		
		return reply;
	}
	
	public String removeStateFromModel(String modelName, String userName, String stateVariable) throws Exception {
		String m = "[state,remove,'" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "','" + escapeQuoted(stateVariable) + "'].";
		String reply = performRequest(m);
		
		return reply;
	}

	public String getProtocolVersion() {
		return protocolVersion;
	}

	@Override
	public String verifyModel(String modelName, String userName, String verifyType) throws Exception {
		String verifyString = null;
		
		if (verifyType.compareTo("comp") == 0) {
			verifyString = "vcomplete";
		} else if (verifyType.compareTo("contr") == 0) {
			verifyString = "vcontradict";
		} else if (verifyType.compareTo("subs") == 0) {
			verifyString = "vsubsume";
		} else if (verifyType.compareTo("redu") == 0) {
			verifyString = "vreduce";
		}
		
		// A verifyType other than the four above leaves verifyString null, which is sent as the
		// text null.
		String m = "[model,verify,'" + verifyString + "','" + escapeQuoted(userName) + "','" + escapeQuoted(modelName) + "'].";
		String reply = performRequest(m);
		
		return reply;
	}

	/**
	 * Escapes backslashes and single quotes so the value stays inside a
	 * single-quoted atom of the request.
	 */
	private static String escapeQuoted(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Sends one request line to the server and returns the single reply line.
	 * Any failure is rethrown to the caller, after writing it to debug.log
	 * when debugMode is 1.
	 */
	private String performRequest(String message) throws Exception {		
		PrintWriter out = null;
		BufferedReader in = null;
		Socket s = null;
		String ret = null;

		try {
			// Each constructor sets only one of hostName and ipAddress; if both or neither are
			// set, s stays null and the next statement throws.
			if (hostName == null && ipAddress != null) {
				s = new Socket(ipAddress, port);
			} else if (ipAddress == null && hostName != null) {
				s = new Socket(hostName, port);
			}
			out  = new PrintWriter(s.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			out.println(message);
			out.flush();
			// Only the first reply line is read.
			ret = in.readLine();	
		} catch (Exception e) {
			if (debugMode == 1) {
				// Overwrites debug.log in the working directory on each failure rather than
				// appending to it.
				FileWriter debugFile = new FileWriter("debug.log");
				PrintWriter debugLog = new PrintWriter(debugFile);
				debugLog.println(e.getMessage());
				e.printStackTrace(debugLog);
				debugLog.close();
				debugFile.close();
				System.err.println("Error data saved to debug.log");
				throw e;
			} else {
				throw e;
			}
		} finally {
			// Closing the socket closes its streams too
			if (s != null) {
				s.close();
			}
		}
		return ret;
	}
}
