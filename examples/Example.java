import java.util.ArrayList;
import java.util.List;

import MiriVex.JHModel;
import MiriVex.MiriVex_2;

/*
 * Uses MiriVex_2 as a caller would against a model server at HOST PORT:
 * java -cp target/classes examples/Example.java HOST PORT
 */
public class Example {
	public static void main(String[] args) throws Exception {
		MiriVex_2 client = new MiriVex_2(0, args[0], Integer.parseInt(args[1]));

		System.out.println("add:    " + client.addUserModel("weather", "demo", "rain :- cloudy, wet."));
		for (JHModel model : client.getModelList()) {
			System.out.println("listed: " + model.getReplayString());
		}
		System.out.println("text:   " + client.getUserModel("weather", "demo"));
		ArrayList<String> evidence = new ArrayList<String>(List.of("wet", "cloudy"));
		System.out.println("run:    " + client.runInference("weather", "demo", "ddi", evidence, "rain"));
		System.out.println("remove: " + client.removeUserModel("weather", "demo"));
	}
}
