/*
 * Contract returning information about a host as a Jackson JSON tree; lookup failures surface as
 * IOException.
 */
package br.com.talbenex.safersend.core.service;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

/**
 * 
 *         Defines contract for MaxMindManager
 */
public interface MaxMindManager {

	JsonNode getInfo(String host) throws IOException;
}
