/*
 * Callback contract: implementers receive a WikiMindConfig through updateConfig.
 */
package com.galtetor.wikimind.model;

public interface WikiMindConfigListener {
	
	void updateConfig(WikiMindConfig configuration);
	
}
