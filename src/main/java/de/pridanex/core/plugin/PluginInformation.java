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
}
