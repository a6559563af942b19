# Stand-in des ACUCOBOL-Objekts changeProspectToCustomer.cob (siehe MirrorCobolPrograms)
version=1
