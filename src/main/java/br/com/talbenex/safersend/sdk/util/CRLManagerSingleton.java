package br.com.talbenex.safersend.sdk.util;

import br.com.esec.sdk.crl.CRLManager;
import br.com.esec.sdk.crl.FileCRLRepository;
import br.com.esec.sdk.crl.cache.ScheduleInfo;

import java.io.File;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CRLManagerSingleton {
	
    static final Logger logger = LoggerFactory.getLogger(CRLManagerSingleton.class);

	private static CRLManagerSingleton instance;
	
	// Armazena o CRLManager usado em todo o ambiente
	private CRLManager crlManager; 
	
	private CRLManagerSingleton() {
	}
	
	/**
	 * Lazy creation with no synchronization; the instance is shared by the whole environment.
	 */
	public static CRLManagerSingleton getInstance() {
		if (instance == null) {
			instance = new CRLManagerSingleton();
		}
		return instance;
	}
	
   	/**
	 * Inicializa o CRLManager a ser utilizado em todo o ambiente
	 * @throws Exception 
	 */
	public void initialize(String crlDir) throws Exception {
		// The first successful call wins; later calls with another directory are ignored.
		if (crlManager!=null){
			return;
		}
		
		File file = new File(crlDir);
		if (!file.exists()) {
			// mkdir creates only the last directory level; its result is not checked.
			file.mkdir();
		}
		
		logger.debug("--- Inicializando CRLManager. Diretorio: " + crlDir);
		crlManager = new CRLManager(new FileCRLRepository(crlDir));
		
		// Programa a atualizacao das CRLs para as 3h00
		Calendar startDate = Calendar.getInstance();
		// Sets 3:00:00 on today's date, so if it is already past 3h the start time is in the past.
		// Milliseconds keep their current value.
		startDate.set(Calendar.HOUR_OF_DAY, 3);
		startDate.set(Calendar.MINUTE, 0);
		startDate.set(Calendar.SECOND, 0);
		crlManager.setScheduleInfo(new ScheduleInfo(0 , startDate.getTime()));
	}
	
	public CRLManager getCRLManager() {
		return crlManager;
	}
	
}
