package de.pridanex.core.plugin;

/**
 * A plugin known to the server: its configuration, its environment (directories) and its state.
 */
public class PluginInformation {

	public enum State {
		
		STARTED, STOPPED, INVALID
	}

	private final PluginConfig pluginConfig;

	private final PluginEnvironment pluginEnvironment;

	private final State state;

	private ClassLoader classLoader = PluginInformation.class.getClassLoader();

	public PluginInformation(PluginConfig pluginConfig, PluginEnvironment pluginEnvironment, State state) {
		
		this.pluginConfig = pluginConfig;
		this.pluginEnvironment = pluginEnvironment;
		this.state = state;
	}

	public PluginConfig getPluginConfig() {
		
		return pluginConfig;
	}

	public PluginEnvironment getPluginEnvironment() {
		
		return pluginEnvironment;
	}

	public State getState() {
		
		return state;
	}

	/** The loader of the plugin's classes; the server's own loader unless the plugin brings one. */
	public ClassLoader getClassLoader() {
		
		return classLoader;
	}

	public void setClassLoader(ClassLoader classLoader) {
		
		this.classLoader = classLoader;
	}
}
