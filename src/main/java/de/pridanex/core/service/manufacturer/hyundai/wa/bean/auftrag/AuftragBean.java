package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.CustomerBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.VehicleBean;

/**
 * A workshop order of the Workshop Automation: head, customer, vehicle, texts and jobs.
 */
public class AuftragBean {

	private AuftragKopfBean auftragKopf;
	private CustomerBean customer;
	private VehicleBean vehicle;
	private final List<JobBean> jobs = new ArrayList<>();
	private final List<TextBean> texte = new ArrayList<>();

	/**
	 * Writes the order as the DMS reads it (the records of its export): KOPF, KUNDE, FAHRZEUG, the POSTEXT
	 * records, then each JOB with its POSAW and POSTEIL records, one record a line.
	 */
	public void serialize(BufferedWriter out) throws IOException {
		
		List<String> records = new ArrayList<>();
		records.add(auftragKopf.toRecord());
		records.add(customer.toRecord());
		records.add(vehicle.toRecord());
		
		for(TextBean text : texte) {
			
			records.add(text.toRecord());
		}
		
		for(JobBean job : jobs) {
			
			records.add(job.toRecord());
			
			for(ArbeitswertBean arbeitswert : job.getArbeitswerte()) {
				
				records.add(arbeitswert.toRecord());
			}
			
			for(TeilBean teil : job.getTeile()) {
				
				records.add(teil.toRecord());
			}
		}
		
		for(String record : records) {
			
			out.write(record);
			out.write("\r\n");
		}
	}

	public AuftragKopfBean getAuftragKopf() {
		
		return auftragKopf;
	}

	public void setAuftragKopf(AuftragKopfBean auftragKopf) {
		
		this.auftragKopf = auftragKopf;
	}

	public CustomerBean getCustomer() {
		
		return customer;
	}

	public void setCustomer(CustomerBean customer) {
		
		this.customer = customer;
	}

	public VehicleBean getVehicle() {
		
		return vehicle;
	}

	public void setVehicle(VehicleBean vehicle) {
		
		this.vehicle = vehicle;
	}

	public List<JobBean> getJobs() {
		
		return jobs;
	}

	public void addJob(JobBean job) {
		
		jobs.add(job);
	}

	public List<TextBean> getTexte() {
		
		return texte;
	}

	public void addText(TextBean text) {
		
		texte.add(text);
	}
}
