package de.bravania.shared.communication.generic;

/**
 * Dienstnamen der Module
 */
public interface GlobalServiceNames {

	/** DMSClient Module Service Names */
	interface DMSClient {
		/**
		 * Interface fields are implicitly public static final constants, so other classes compile
		 * these strings into their own code. A changed value reaches them only after they are
		 * recompiled.
		 */
		String CoreService = "core";
		String Message = "message";
		/* DMS Service Names ueber das Core Modul */
		String CoreFileTransferService = "Core::FileTransfer";
		String CoreFormatService = "Core::Format";
		String DAT3 = "DAT3";
		/** Ford Hersteller Service */
		String FordWebGOASIS = "Ford::WebGOASIS";
		/** Ford Hersteller Service */
		String FordVLM = "Ford::VLM";
	}

	/** PridaNex Module Service Names */
	interface PridaNex {
		/**
		 * This has the same value as DMSClient.CoreService. Changing only one of them gives the
		 * client and server modules different names.
		 */
		String CoreService = "core";
		/* DMS Service Names ueber das Core Modul */
		String CorePrintService = "Core::Print";
		String CoreMirrorEngineService = "Core::MirrorEngine";
		String CoreTSEService = "Core::TSE";
		String CoreServiceEngineService = "Core::Service";
		String CoreBarcodeService = "Core::Barcode";

		/**
		 * This has the same value as DMSClient.CoreFileTransferService.
		 */
		String CoreFileTransferService = "Core::FileTransfer";
		String CoreFileServerService = "Core::FileServer";
		String CoreLicenseService = "Core::License";
		String CoreUtils = "Core::Utils";

		/** Service Name SMS Engine */
		String SMS = "smsengine";

		/**
		 * This has the same value as DMSClient.Message.
		 */
		String Message = "message";
		String Mailserver = "mailserver";

		/** DMS Service */
		String DMSService = "dms";
		/** Boersentransfer Service */
		String BoersentransferService = "boersentransfer";

		/** JLR RIM Service */
		String JLRRIMService = "JLR::RIM";
		/** SNAP-ON PRISM Service */
		String SNAPONPrismService = "SNAPON::PRISM";
		/** Toyota EFA Service */
		String ToyotaEfaService = "Toyota::EFA";
		/** Ford OWS Schnittstelle */
		String FordOWSService = "Ford::OWS";
		/** Ford FSA Schnittstelle */
		String FordFSAService = "Ford::FSA";
		/** Ford UVS Schnittstelle */
		String FordUVSService = "Ford::UVS";
		/** Ford CU Schnittstelle */
		String FordCUService = "Ford::CU";
		/** Ford OTC Schnittstelle */
		String FordOTCService = "Ford::OTC";
		/** Ford RO Schnittstelle */
		String FordROService = "Ford::RO";
		/** Ford XFI Schnittstelle */
		String FordXFIService = "Ford::XFI";
		/** Formondo Schnittstelle */
		String FormondoService = "Schnittstelle::Formondo";
		/** VEACT Schnittstelle */
		String VEACTService = "Schnittstelle::VEACT";
		/** Hyundai HCX Schnittstelle */
		String HyundaiHCXService = "Hyundai::HCX";

		//////////////////////////////////
		/** Ford LDS SLPH Service */
		String FordLDSSLPH = "FORD::LDS";
	}

	/**
	 * The values are German "area::topic" strings such as "Stammdaten::Termin", not the English
	 * constant names.
	 */
	interface Cobol {
		// Grundeinstellung
		String BaseParameter_Company = "Grundeinstellung::Firma";
		// Stammdaten
		String BaseData_Package = "Stammdaten::Komplettpaket";
		String BaseData_Appointment = "Stammdaten::Termin";
		String BaseData_Vehicle = "Stammdaten::Fahrzeug";
		String BaseData_Tables = "Stammdaten::Tabellen";
		String BaseData_Data = "Stammdaten::Daten";
		// Werkstatt
		String Workshop_Order = "Werkstatt::Auftrag";
	}
}
