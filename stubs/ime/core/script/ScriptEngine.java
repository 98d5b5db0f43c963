// Stand-in for the platform's ime.core.script.ScriptEngine: Mozilla Rhino with one shared top-level
// scope per engine. Results come back as String, Boolean, Double, Object[] (arrays), the Java object
// behind a wrapper, or null (undefined, and null or blank scripts).
package ime.core.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;

public class ScriptEngine {
	private Scriptable scope;

	public static ScriptEngine create() {
		ScriptEngine engine = new ScriptEngine();
		Context cx = enter();
		try {
			engine.scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
		return engine;
	}

	// Whole numbers reach Object parameters of Java methods as Long, as JSUtil expects.
	private static final ContextFactory FACTORY = new ContextFactory() {
		@Override
		protected boolean hasFeature(Context cx, int featureIndex) {
			return featureIndex == Context.FEATURE_INTEGER_WITHOUT_DECIMAL_PLACE || super.hasFeature(cx, featureIndex);
		}
	};

	private static Context enter() {
		Context cx = FACTORY.enterContext();
		cx.setLanguageVersion(Context.VERSION_ES6);
		return cx;
	}

	public void set(String name, Object value) throws Exception {
		Context cx = enter();
		try {
			ScriptableObject.putProperty(scope, name, Context.javaToJS(value, scope));
		} finally {
			Context.exit();
		}
	}

	public Object get(String name) throws Exception {
		return toJava(ScriptableObject.getProperty(scope, name));
	}

	public Object run(String script, String scriptName) throws Exception {
		return run(script, scriptName, true);
	}

	public Object run(String script, String scriptName, boolean result) throws Exception {
		if (script == null || script.trim().length() == 0)
			return null;
		Context cx = enter();
		try {
			Object ret = cx.evaluateString(scope, script, scriptName, 1, null);
			return result ? toJava(ret) : null;
		} catch (RhinoException e) {
			throw new Exception(scriptName + ": " + e.getMessage(), e);
		} finally {
			Context.exit();
		}
	}

	public void exit() {
		scope = null;
	}

	private static Object toJava(Object value) {
		if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND)
			return null;
		if (value instanceof Wrapper)
			return ((Wrapper) value).unwrap();
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		if (value instanceof NativeArray) {
			NativeArray array = (NativeArray) value;
			Object[] ret = new Object[(int) array.getLength()];
			for (int i = 0; i < ret.length; i++)
				ret[i] = toJava(array.get(i, array));
			return ret;
		}
		return value;
	}
}
