/*
 * Looks up an IP address in a local MaxMind database file and returns the matching record as a
 * JSON tree. The file path comes from configuration, and a new Reader with its own cache is opened
 * and closed on every call.
 */
package br.com.talbenex.safersend.core.service.impl;

import br.com.talbenex.safersend.core.service.MaxMindManager;

import com.fasterxml.jackson.databind.JsonNode;
import com.maxmind.db.CHMCache;
import com.maxmind.db.Reader;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class SimpleMaxMindManager implements MaxMindManager {

	static final Logger LOG = LoggerFactory.getLogger(SimpleMaxMindManager.class);
	
	@Value("${safersend.database}")
	private String FILE_CITY_PATH;
	
	@Override
	public JsonNode getInfo(String ip) throws IOException {
		
		// Stays null when nothing is found for the address or when any step fails; failures are
		// logged, not thrown.
		JsonNode response = null;
		
		Reader reader = null;
	    try {
	        File database = new File(FILE_CITY_PATH);
			reader = new Reader(database, new CHMCache());
	        // getByName also accepts host names and resolves them before the lookup.
	        InetAddress address = InetAddress.getByName(ip);
	        response = reader.get(address);
	    } catch (Exception e) {
	    	LOG.error(e.getMessage(), e);
		} finally {
	        if(reader != null) {
	        	reader.close();
	        }
		} return response;
	}

}
