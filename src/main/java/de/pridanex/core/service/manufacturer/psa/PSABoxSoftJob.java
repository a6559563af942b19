package de.pridanex.core.service.manufacturer.psa;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

import de.fernausoft.commons.Utils;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.psa.PSAService.PSABoxSoftFileTypeKey;

/**
 * Reads the receive folders of PSABox Soft: for each registered receiver (company, brand, file type)
 * it hands the files of that type in the brand's receive folder (named as the type, or the type, a dot
 * and a suffix such as the timestamp PSABox Soft adds) to the receiver. The files of all receivers are handed
 * over in the order they were received (modification time, then name), between startReceivingFiles and
 * endReceivingFiles. A file whose receipt failed stays for the next run.
 */
public class PSABoxSoftJob extends AbstractDynamicServiceCronJob<PSAService> {

	private static final Logger logger = Logger.getLogger(PSABoxSoftJob.class);

	@Override
	protected Class<PSAService> getServiceClass() {
		
		return PSAService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		
		Map<PSABoxSoftFileTypeKey, PSABoxSoftFileReceiver> receivers = service.getPSABoxSoftFileReceiver();
		List<Map.Entry<PSABoxSoftFileTypeKey, Path>> files = new ArrayList<>();
		for(Map.Entry<PSABoxSoftFileTypeKey, PSABoxSoftFileReceiver> receiver : receivers.entrySet()) {
			
			PSABoxSoftFileTypeKey key = receiver.getKey();
			String receivePath = service.getConfiguration().getString(key.getCompany(),
					"company[{company}].psabox-soft." + key.getBrand().name().toLowerCase() + ".receive-path");
			
			if(!Utils.ensureNotEmpty(receivePath)) {
				
				LoggerUtils.warn(logger, "[firma:{0}, Marke:{1}]. Kein Empfangsordner der PSABox Soft für {2}", key.getCompany(), key.getBrand(), key.getFileType());
				continue;
			}
			
			try(Stream<Path> list = Files.list(Paths.get(receivePath))) {
				
				list.filter(f -> Files.isRegularFile(f) && (f.getFileName().toString().equals(key.getFileType()) || f.getFileName().toString().startsWith(key.getFileType() + ".")))
						.forEach(f -> files.add(Map.entry(key, f)));
			} catch(IOException e) {
				
				LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Empfangsordner {2} der PSABox Soft nicht lesbar", key.getCompany(), key.getBrand(), receivePath);
			}
		}
		files.sort(Comparator.comparingLong((Map.Entry<PSABoxSoftFileTypeKey, Path> f) -> f.getValue().toFile().lastModified()).thenComparing(f -> f.getValue().getFileName()));
		
		receivers.values().forEach(PSABoxSoftFileReceiver::startReceivingFiles);
		try {
			
			for(Map.Entry<PSABoxSoftFileTypeKey, Path> file : files) {
				
				PSABoxSoftFileTypeKey key = file.getKey();
				try {
					
					receivers.get(key).receiveFile(key.getCompany(), key.getBrand(), key.getFileType(), file.getValue());
				} catch(IOException e) {
					
					LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht empfangen werden", key.getCompany(), key.getBrand(), file.getValue());
				}
			}
		} finally {
			
			receivers.values().forEach(PSABoxSoftFileReceiver::endReceivingFiles);
		}
	}
}
