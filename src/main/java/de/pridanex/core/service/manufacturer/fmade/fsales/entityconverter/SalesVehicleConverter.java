package de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter;

import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.DatatypeFactory;

import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.core.service.manufacturer.fmade.fsales.FsalesContext;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.SalesVehicleType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.VehicleTypeType;

/**
 * Sales vehicles of the mirror as transfer data. A search hit (summary) holds what the list of hits
 * shows; the detail adds the description, VIN, licence plate, order number and previous owner. The
 * vehicle type follows the DMS's kind of vehicle (ngwa_art) as the search maps it.
 */
public class SalesVehicleConverter {

	public static List<SalesVehicleType> FromMirrorVehicle(List<MirrorVehicle> vehicles, boolean summary, FsalesContext fsalesContext) {
		DatatypeFactory factory = XmlDates.factory();
		List<SalesVehicleType> result = new ArrayList<>();
		for (MirrorVehicle v : vehicles) {
			result.add(convert(factory, v, summary));
		}
		return result;
	}

	/**
	 * Null for no vehicle.
	 */
	public static SalesVehicleType FromMirrorVehicle(MirrorVehicle vehicle, boolean summary, FsalesContext fsalesContext) {
		return vehicle == null ? null : convert(XmlDates.factory(), vehicle, summary);
	}

	private static SalesVehicleType convert(DatatypeFactory factory, MirrorVehicle v, boolean summary) {
		SalesVehicleType vehicle = new SalesVehicleType();
		vehicle.setSalesVehicleKey(v.getId());
		vehicle.setLocation(v.getFirma());
		vehicle.setBrand(v.getHersteller());
		vehicle.setModel(v.getTypenbezeichnung());
		vehicle.setVehicleType(vehicleType(v.getNgwaArt()));
		vehicle.setPrice(v.getVerkaufspreis());
		vehicle.setKw(v.getKw());
		vehicle.setMileage(v.getTachostand());
		vehicle.setColor(v.getFarbe());
		vehicle.setFirstRegistration(XmlDates.date(factory, v.getErstzulassung()));
		if (!summary) {
			vehicle.setDescription(v.getBezeichnung1());
			vehicle.setVin(v.getVin());
			vehicle.setLicensePlate(v.getKennzeichen());
			vehicle.setOrderNumber(v.getOrdernummer());
			vehicle.setNamePrevOwner(v.getVorbesitzerName());
		}
		return vehicle;
	}

	private static VehicleTypeType vehicleType(Character ngwaArt) {
		if (ngwaArt == null) {
			return null;
		}
		switch (ngwaArt) {
		case '0':
			return VehicleTypeType.NEW;
		case '1':
		case '4':
		case '5':
		case 'B':
			return VehicleTypeType.USED;
		case '2':
			return VehicleTypeType.AGENCY;
		case '3':
		case 'A':
			return VehicleTypeType.DEMO;
		default:
			return null;
		}
	}
}
