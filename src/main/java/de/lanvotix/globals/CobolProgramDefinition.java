/*
 * Names the program files the application starts, one String constant per program. Many programs
 * also have an int interface version, and the first six have a String linkage signature, all under
 * the program constant's name plus a suffix. Being interface fields, all are implicitly public
 * static final compile-time constants. Two suffix spellings are in use, "_INTERFACE$VERSION" and
 * plain "$VERSION", so a constant's exact name has to be checked before use.
 */
package de.lanvotix.globals;

public interface CobolProgramDefinition {
  String GetFirmen = "001firm.cob";
  int GetFirmen_INTERFACE$VERSION = 1;
  /**
   * The linkage signature strings are kept verbatim as given; only the programs up to Auth and
   * GetContactPersons carry one.
   */
  String GetFirmen_INTERFACE$LINKAGE_SIGNATURE = "X500";

  String GetModules = "001modul.cob";
  int GetModules_INTERFACE$VERSION = 1;
  String GetModules_INTERFACE$LINKAGE_SIGNATURE = "X2000I";

  String GetParameter = "001param.cob";
  int GetParameter_INTERFACE$VERSION = 1;
  String GetParameter_INTERFACE$LINKAGE_SIGNATURE = "I";

  String GetCustimerInfo = "001kund.cob";
  int GetCustimerInfo_INTERFACE$VERSION = 1;
  String GetCustimerInfo_INTERFACE$LINKAGE_SIGNATURE = "IX30X9";


  String Auth = "001auth.cob";
  int Auth_INTERFACE$VERSION = 1;
  String Auth_INTERFACE$LINKAGE_SIGNATURE = "X35X6X20X1I";

  String GetContactPersons = "getContactPersons.cob";
  int GetContactPersons_INTERFACE$VERSION = 1;
  String GetContactPersons_INTERFACE$LINKAGE_SIGNATURE = "X1X40IX8X8";

  /**
   * This program has a version but no linkage signature; the next two have neither.
   */
  String CreateNewContactPerson = "createNewContactPerson.cob";
  int CreateNewContactPerson_INTERFACE$VERSION = 1;

  String ChangeContactPerson = "changeContactPerson.cob";

  String DeleteContactPerson = "deleteContactPerson.cob";

  String GenericRequest = "genericRequest.cob";
  /**
   * Uses the short "$VERSION" suffix, unlike the "_INTERFACE$VERSION" form above it.
   */
  int GenericRequest$VERSION = 1;

  String GetAppointments = "getAppointments.cob";

  String GetCustomers = "getCustomers.cob";
  /**
   * Version 5, the highest value in this interface; versions range from 1 to 5 here.
   */
  int GetCustomers_INTERFACE$VERSION = 5;

  String CreateCarGateExport = "createCarGateFile.cob";
  int CreateCarGateExport_INTERFACE$VERSION = 1;

  String CreateEsellerExport = "createesellerfile.cob";
  int CreateEsellerExport_INTERFACE$VERSION = 1;

  String CreateCustomer = "createCustomer.cob";
  int CreateCustomer_INTERFACE$VERSION = 1;

  String ChangeCustomer = "changeCustomer.cob";
  int ChangeCustomer_INTERFACE$VERSION = 3;

  String ChangeProspect = "changeProspect.cob";
  int ChangeProspect_INTERFACE$VERSION = 3;

  /**
   * No version constant exists for this program, so code referring to one would not compile.
   */
  String ChangeProspectToCustomer = "changeProspectToCustomer.cob";

  String GetCustomerVehicles = "getCustomerVehicles.cob";
  int GetCustomerVehicles$VERSION = 3;

  String GetSalesVehicles = "getSalesVehicles.cob";
  int GetSalesVehicles$VERSION = 3;

  String GetProspectes = "getProspects.cob";
  int GetProspectes_INTERFACE$VERSION = 3;

  String GetDeletedRecords = "getDeletedRecords.cob";
  int GetDeletedRecords_INTERFACE$VERSION = 2;

  String GetInvoices = "getInvoices.cob";
  int GetInvoices$VERSION = 2;

  String GetSalutationAddress = "getSalutationAddress.cob";

  String GetSalutationLetter = "getSalutationLetter.cob";

  /**
   * The file name begins with an upper-case letter, unlike most neighbours; the strings are passed
   * on exactly as written.
   */
  String GetTermine = "GetTermine.cob";

  String GetGeburtstage = "GetGeburtstage.cob";

  String GetHersteller = "getHersteller.cob";
  int GetHersteller_INTERFACE$VERSION = 1;

  String GetStatusData = "001stats.cob";

  String ExportNetconnectionData = "createNetconnectFile.cob";

  String ExportMitarbeiter = "GetPersonal.cob";
  int ExportMitarbeiter$VERSION = 2;

  String Login = "login.cob";

  String Logout = "logout.cob";

  String Nachfrei = "nachfrei.cob";

  String DeleteLoginUsers = "deleteLoginUsers.cob";
  int DeleteLoginUsers$VERSION = 2;

  /**
   * From here on, most constants name vendor-specific interface programs; only some of them have a
   * version.
   */
  String FIAT_PRIM_INTERFACE = "001prir6.cob";

  String BIRNE_INTERFACE = "kfzWPlaner.cob";
  int BIRNE_INTERFACE$VERSION = 1;

  String HYUNDAI_WA_INTERFACE = "kfzHyundaiWA.cob";
  int HYUNDAI_WA_INTERFACE$VERSION = 1;

  String FORD_OSB = "FordOnlineBooking.cob";
  int FORD_OSB$VERSION = 1;

  String JLR_RIM_INTERFACE_INITIAL_REPORT = "001JPRS6.cob";
  int JLR_RIM_INTERFACE_INITIAL_REPORT$VERSION = 1;

  String JLR_RIM_INTERFACE_DAILY_REPORT = "002JPRS6.cob";
  int JLR_RIM_INTERFACE_DAILY_REPORT$VERSION = 1;

  String JLR_RIM_INTERFACE_WEEKLY_REPORT = "003JPRS6.cob";
  int JLR_RIM_INTERFACE_WEEKLY_REPORT$VERSION = 1;

  String JLR_RIM_INTERFACE_ORDER_CONFIRMATION = "004JPRS6.cob";
  int JLR_RIM_INTERFACE_ORDER_CONFIRMATION$VERSION = 1;

  String HELLOWORLD_COBOL_TEST_PROG = "001DISP6.cob";

  String FORD_ECAT = "001ECATN.cob";

  String FORD_LDS = "001LDSR6.cob";

  String FORD_OWS = "001OWSR6.cob";

  String FORD_VMI = "001VMIR6.cob";

  String FORD_FSA = "001FSAR6.cob";

  String FORD_VOI = "FordVehicleOrderInfo.cob";
  int FORD_VOI$VERSION = 1;

  String PSA_EDMS = "001PSAR6.cob";

  String MICROCAT_INTERFACE = "001MCATN.cob";

  String SEAT_AUTOPART = "AUTOPART.cob";

  String SEAT_SFTP = "seatsftp.cob";

  String SEAT_DSMARIA = "DS-MARIA.cob";

  String VOLVO_VIDA = "001VIDA6.cob";

  String VW_ELSA = "001elsa6.cob";

  String VW_SAGA = "001SAGA6.cob";

  String DMSUPDATE = "update.cob";

  String SMS_INSERTLOG = "insertsmslog.cob";

  String SNAPON_PRISM = "001PRISM.cob";
  /**
   * Version 4, the only value other than 1 among the vendor-specific entries.
   */
  int SNAPON_PRISM$VERSION = 4;

  String TOYOTA_EFA = "001efar6.cob";
  int TOYOTA_EFA$VERSION = 1;

  /**
   * The only file name here with an upper-case ".COB" extension.
   */
  String FORD_XFI_CUSTOMERUPDATE_IMPORT = "C66XFIR6.COB";
  int FORD_XFI_CUSTOMERUPDATE_IMPORT$VERSION = 1;

  String PSA_SPEEDER = "speeder.cob";
  int PSA_SPEEDER$VERSION = 2;

  String PRINT = "001druck.cob";
  int PRINT$VERSION = 1;

  String CHDIR = "001chdir.cob";
  int CHDIR$VERSION = 1;
}
