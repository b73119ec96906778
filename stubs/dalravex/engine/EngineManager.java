package dalravex.engine;

import android.content.Context;

/**
 * Stand-in for the OCR engine's loader (outside code that no registry serves): the stand-in recognisers
 * need no engine files, so initialising only records the context.
 */
public class EngineManager {
	private static final EngineManager INSTANCE = new EngineManager();
	private Context context;

	public static EngineManager getInstance() {
		return INSTANCE;
	}

	public boolean initEngine(Context context) {
		this.context = context.getApplicationContext();
		return true;
	}
}
