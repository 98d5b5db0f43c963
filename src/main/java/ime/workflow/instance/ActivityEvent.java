/*
 * Holds one script and the engine that runs it; execute runs the script under the given name,
 * which Activity builds as e.g. "Approve.PreExecute(7)". Both setters must be called before
 * execute.
 */
package ime.workflow.instance;

import ime.core.script.ScriptEngine;

public class ActivityEvent {
	private String script;
	private ScriptEngine scriptEngine;
	
	public String getScript() {
		return script;
	}
	public void setScript(String script) {
		this.script = script;
	}

	public void execute(String scriptName) throws Exception {
		scriptEngine.run(script, scriptName, true);
	}

	public ScriptEngine getScriptEngine() {
		return scriptEngine;
	}

	public void setScriptEngine(ScriptEngine scriptEngine) {
		this.scriptEngine = scriptEngine;
	}
	

}
