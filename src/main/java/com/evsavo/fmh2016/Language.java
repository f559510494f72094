/*
 * Looks up user-facing text in one of four languages and picks that language from a string handed
 * to set_language. One shared instance comes from get_instance. set_language stores the chosen
 * LANGUAGE in device_language, and get_translation reads that field to pick one entry out of a
 * flat array in which every message takes four consecutive slots. Until set_language matches a
 * prefix or falls back, the language is ENGLISH, so get_translation already returns English text
 * before any call to set_language. Messages are addressed by block number, from 0 up to
 * MAX_TRANSLATION_STRINGS.
 */
package com.evsavo.fmh2016;

import android.util.Log;

public class Language
{
	/**
	 * Each block of translation_strings stores its entries in this order: ENGLISH at slot 0,
	 * FRENCH at 1, ITALIAN at 2, SPANISH at 3. get_translation maps constants to slots through a
	 * switch, not through ordinal(). Reordering the constants therefore does not shift any text.
	 * Adding a constant needs a new case there, a new entry in every block, and a change to
	 * NUM_LANGUAGES.
	 */
	public enum LANGUAGE
	{
		ENGLISH, FRENCH, ITALIAN, SPANISH
	}

	/**
	 * Log tag used by every Log.i call in set_language.
	 */
	private static final String APP_TAG = "EvsaVo";

	/**
	 * Gates only the "System Language" and "Language not set" messages in set_language. The
	 * "detected" and "UNKNOWN" messages after the prefix checks are logged whatever this flag
	 * holds.
	 */
	public boolean display_debug = false;
	/**
	 * Stride of translation_strings: block n starts at index n * NUM_LANGUAGES. It must equal both
	 * the number of entries per block and the number of slots used by the switch in
	 * get_translation. It is public and not final, so changing it shifts every lookup. For
	 * example, at 3, message 1 in English would read index 3, which is the Spanish text of message
	 * 0.
	 */
	public int NUM_LANGUAGES = 4;
	/**
	 * Package-private and starts as ENGLISH. In the shown code only set_language writes it, and
	 * only with non-null constants.
	 */
	LANGUAGE device_language = LANGUAGE.ENGLISH;
	/**
	 * 42 blocks of four entries, 168 in all, with the block number written in each marker comment.
	 * Blocks 12 and 14 hold identical text and differ only in the titles that precede them (11 and
	 * 13). Block 39 contains a %1$s placeholder. A \' inside these literals is the same character
	 * as a plain apostrophe.
	 */
	String[] translation_strings =
	{
		/* 0 ****************************************************************/
		"The device does not have enough free space available at present for Football Manager Mobile to fully install",
		"L'appareil ne dispose pas de suffisamment d'espace pour l'installation complète de Football Manager Mobile",
		"Il dispositivo non contiene spazio a sufficienza per installare completamente Football Manager Mobile",
		"El dispositivo no tiene la memoria libre suficiente en este momento para instalar Football Manager Mobile correctamente",
		/* 1 ****************************************************************/
		"A mounted storage device is required to install the Football Manager Mobile data",
		"Un périphérique de stockage externe est nécessaire à l'installation des données de Football Manager Mobile",
		"Per installare i dati di Football Manager Mobile c'è bisogno di una periferica di memorizzazione",
		"Se necesita un dispositivo de almacenamiento montado para instalar los datos de Football Manager Mobile.",
		/* 2 ****************************************************************/
		"Confirm Data Download",
		"Confirmer le téléchargement des données",
		"Conferma download dei dati",
		"Confirmar descarga de datos",
		/* 3 ****************************************************************/
		"In order to run Football Manager Mobile the game needs to fetch the latest skin data from our servers. Note that your device currently does not have enough free space to allow player pictures to install - please confirm it is OK to download basic skin data:",
		"Afin de lancer Football Manager Mobile, le jeu doit récupérer les dernières données de nos serveurs. Remarque : votre appareil n\'a pas d\'espace suffisant pour permettre l\'installation des images de joueurs. Veuillez confirmer si vous voulez télécharger les données d\'apparence de base :",
		"Per avviare Football Manager Mobile, il gioco deve poter recuperare i dati più recenti dai nostri server. Il tuo dispositivo non ha abbastanza spazio libero per poter installare le immagini dei giocatori. Confermare il download delle skin di base?",
		"Para poder iniciar Football Manager Mobile, el juego necesita recopilar los últimos datos de nuestros servidores. Ten en cuenta que tu dispositivo no tiene espacio libre suficiente para instalar imágenes de jugador. Confirma que estás de acuerdo con la descarga de datos de la apariencia básica:",
		/* 4 ****************************************************************/
		"Football Manager Mobile downloader",
		"Téléchargeur Football Manager Mobile",
		"Procedura di download di Football Manager Mobile",
		"Descargador de Football Manager Mobile",
		/* 5 ****************************************************************/
		"A problem was encountered while downloading the data, please relaunch the application and try again.",
		"Une erreur est survenue pendant le téléchargement des données, veuillez relancer l\'application et réessayer.",
		"Si è verificato un problema durante il download dei dati. Riavvia l\'applicazione e riprova.",
		"Se ha producido un problema al descargar los datos. Vuelve a ejecutar la aplicación e inténtalo de nuevo.",
		/* 6 ****************************************************************/
		"Download Error",
		"Erreur de téléchargement",
		"Errore durante il download",
		"Error al descargar",
		/* 7 ****************************************************************/
		"An error occurred while trying to download the data, please check your connection and indicate if you wish to try again?",
		"Une erreur est survenue pendant le téléchargement des données. Veuillez vérifer votre connexion et indiquer si vous désirer réessayer.",
		"Si è verificato un errore durante il download dei dati. Controllare lo stato della connessione. Riprovare?",
		"Se ha producido un error al intentar descargar los datos; comprueba tu conexión e indica si deseas intentarlo de nuevo.",
		/* 8 ****************************************************************/
		"Downloading Football Manager Mobile Data",
		"Téléchargement des données de Football Manager Mobile",
		"Download dei dati di Football Manager Mobile",
		"Descarga de datos de Football Manager Mobile",
		/* 9 ****************************************************************/
		"Installing Game Data",
		"Installation des données de Football Manager Mobile",
		"Installazione dei dati di gioco",
		"Instalación de datos de juego",
		/* 10 ****************************************************************/
		"Please wait - unzipping latest skin data to SD Card, this will only happen once but might take a while.",
		"Veuillez patienter. Décompression des dernières données de jeu sur la carte SD en cours. Cela n'arrivera qu'une fois mais peut demander du temps.",
		"Attendere... Estrazione dei dati di gioco più recenti sulla scheda SD. Questa azione si verifica una volta sola ma potrebbe richiedere qualche minuto.",
		"Espera: descomprimiendo los últimos datos de juego a la tarjeta SD; esto solo ocurre una vez, pero puede llevar un rato.",
		/* 11 ****************************************************************/
		"FMM 2016 unable to start",
		"FMM 2016 impossible de démarrer",
		"Impossibile avviare FMM 2016",
		"Imposible iniciar FMM 2016",
		/* 12 ****************************************************************/
		"Common reasons for this are:\n(1) Data was corrupted during download or install - please see the Football Manager Mobile FAQ on the Sports Interactive website for steps to rectify.\n(2) Device is being used as storage medium for a personal computer.\n(3) Not enough space on device.",
		"Les raisons communes pour ceci sont : \n(1) Les données se sont corrompues durant le téléchargement ou l\'installation. Veuillez consulter la FAQ de Football Manager Mobile sur le site de Sports Interactive pour connaître la marche à suivre.\n(2) L\'appareil est en cours d\'utilisation comme périphérique de stockage pour un ordinateur personnel.\n(3) L\'appareil ne dispose pas d\'espace suffisant.",
		"Può essere causato da:\n(1) Dati danneggiati durante il download o l\'installazione - consulta la sezione delle domande più frequenti di Football Manager Mobile sul sito di Sports Interactive per riprovare.\n(2) Il dispositivo è impiegato come periferica di memoria per il PC.\n(3) Spazio libero sul dispositivo insufficiente.",
		"Las causas habituales son:\n(1) los datos se han dañado durante la descarga o la instalación; consulta la sección de preguntas frecuentes de Football Manager Mobile, en el sitio web de Sports Interactive, para saber cómo solucionarlo.\n(2) Usas tu dispositivo como medio de almacenamiento de un ordenador personal.\n(3) No hay espacio suficiente en el dispositivo.",
		/* 13 ****************************************************************/
		"FMM 2016 unable to install",
		"FMM 2016 impossible d\'installer",
		"Impossibile installare FMM 2016",
		"Imposible instalar FMM 2016",
		/* 14 ****************************************************************/
		"Common reasons for this are:\n(1) Data was corrupted during download or install - please see the Football Manager Mobile FAQ on the Sports Interactive website for steps to rectify.\n(2) Device is being used as storage medium for a personal computer.\n(3) Not enough space on device.",
		"Les raisons communes pour ceci sont : \n(1) Les données se sont corrompues durant le téléchargement ou l\'installation. Veuillez consulter la FAQ de Football Manager Mobile sur le site de Sports Interactive pour connaître la marche à suivre.\n(2) L\'appareil est en cours d\'utilisation comme périphérique de stockage pour un ordinateur personnel.\n(3) L\'appareil ne dispose pas d\'espace suffisant.",
		"Può essere causato da:\n(1) Dati danneggiati durante il download o l\'installazione - consulta la sezione delle domande più frequenti di Football Manager Mobile sul sito di Sports Interactive per riprovare.\n(2) Il dispositivo è impiegato come periferica di memoria per il PC.\n(3) Spazio libero sul dispositivo insufficiente.",
		"Las causas habituales son:\n(1) los datos se han dañado durante la descarga o la instalación; consulta la sección de preguntas frecuentes de Football Manager Mobile, en el sitio web de Sports Interactive, para saber cómo solucionarlo.\n(2) Usas tu dispositivo como medio de almacenamiento de un ordenador personal.\n(3) No hay espacio suficiente en el dispositivo.",
		/* 15 ****************************************************************/
		"Confirm",
		"Confirmer",
		"Conferma",
		"Confirmar",
		/* 16 ****************************************************************/
		"Ok",
		"Ok",
		"Ok",
		"Vale",
		/* 17 ****************************************************************/
		"Cancel",
		"Annuler",
		"Annulla",
		"Cancelar",
		/* 18 ****************************************************************/
		"Warning",
		"Avertissement",
		"Attenzione",
		"Aviso",
		/* 19 ****************************************************************/
		"You are not connected to Wi-Fi and will be downloading data using your mobile provider. Please indicate if you want to continue your download (not recommended).",
		"Vous n'êtes pas connecté en Wi-Fi et allez télécharger les données avec votre fournisseur mobile. Veuillez indiquer si vous désirez poursuivre le teléchargement (non recommandé).",
		"Connessione Wi-Fi interrotta. Il download dei dati sarà effettuato tramite il tuo gestore telefonico. Continuare il download (non consigliato)?",
		"No estás conectado a una red Wi-Fi y descargarás los datos a través de tu proveedor de telefonía móvil. Indica si quieres continuar con la descarga (no recomendado).",
		/* 20 ****************************************************************/
		"Continue",
		"Continuer",
		"Continua",
		"Continuar",
		/* 21 ****************************************************************/
		"Retry",
		"Réessayer",
		"Riprova",
		"Reanudar",
		/* 22 ****************************************************************/
		"FMM 2016 Installed",
		"FMM 2016 a été installé",
		"FMM 2016 installato",
		"FMM 2016 Instalado",
		/* 23 ****************************************************************/
		"The game has been installed successfully. Please click \'Ok\' and then restart the program.",
		"L\'installation du jeu a réussi. Veuillez sélectionner \'Ok\' puis relancer le programme.",
		"Il gioco è stato installato con successo. Seleziona \'Ok\' e riavvia l\'applicazione.",
		"El juego se ha instalado correctamente. Por favor, selecciona \'Ok\' y entonces reinicia el programa.",
		/* 24 ****************************************************************/
		"Unable to access SD Card",
		"Impossible d\'accéder à la carte SD",
		"Impossibile accedere alla scheda SD",
		"Imposible acceder a la tarjeta SD",
		/* 25 ****************************************************************/
		"The app is currently unable to access the device\'s SD Card. Please ensure the card is not being shared with a computer and restart the application.",
		"L\'application n\'arrive pas à accéder à la carte SD de l\'appareil. Veuillez vérifier que la carte mémoire n\'est pas partagée avec un ordinateur puis relancer l\'application.",
		"L\'applicazione non può accedere alla scheda SD del dispositivo. Assicurarsi che la scheda  non sia condivisa con un computer e riavviare l\'applicazione.",
		"En estos momentos, la aplicación no puede acceder a los dispositivos de las tarjetas SD. Por favor, asegúrate de que la tarjeta no está siendo compartida con un ordenador y reinicia la aplicación.",
		/* 26 ****************************************************************/
		"This device does not have a high enough resolution to support playing the game, 480x320 minimum resolution required. Please contact us via the Sports Interactive forums to let us know which device you are using so we can make sure it is correctly blocked for purchase.",
		"Cet appareil n\'a pas une résolution suffisante pour permettre de jouer au jeu, une résolution minimum de 480x320 étant requise. Veuillez nous faire savoir quel appareil vous utilisez via les forums de Sports Interactive afin de nous puissions bloquer son achat si besoin est.",
		"Questo dispositivo non ha un alta risoluzione sufficiente a sostenere il gioco, che richiede una risoluzione minima di 480x320. Contattaci nel forum di Sports Interactive e facci sapere quale dispositivo stai usando, così da permetterci di bloccare l\'acquisto.",
		"Este dispositivo no tiene una resolución suficientemente alta para ser compatible con el juego. Se requiere una resolución mínima de 480x320. Ponte en contacto con nosotros a través de los foros de Sports Interactive y haznos saber el tipo de dispositivo que estás usando para asegurarnos de que bloqueamos las compras desde el mismo.",
		/* 27 ****************************************************************/
		"Force install.",
		"Forcer",
		"Forza",
		"Fuerza",
		/* 28 ****************************************************************/
		"Are you sure you want to exit the game?",
		"Sortir du jeu?",
		"Esci dal gioco?",
		"Salir del juego?",
		/* 29 ****************************************************************/
		"Restoring Transactions",
		"Reprise des transactions",
		"Ripristino Acquisti",
		"Restableciendo transacciones",
		/* 30 ****************************************************************/
		"In-App Transactions not supported on this device",
		"Les achats intégrés ne sont pas compatibles avec cet appareil",
		"Acquisti In-App non disponibili su questo dispositivo",
		"Las compras integradas no son compatibles con este dispositivo",
		/* 31 ****************************************************************/
		"Purchase attempt failed",
		"Échec de l’achat",
		"Acquisto non riuscito",
		"No se ha completado la compra",
		/* 32 ****************************************************************/
		"Purchase completed",
		"Achat réussi",
		"Acquisto completato",
		"Compra completada",
		/* 33 ****************************************************************/
		"In order to run Football Manager Mobile the game needs to fetch the latest skin data from our servers, please indicate whether you wish to include player pictures (large download) or just the basic skin data required for the game.",
		"Afin de lancer Football Manager Mobile, le jeu doit récupérer les dernières données de nos serveurs. Veuillez indiquer si vous désirez inclure les images des joueurs (téléchargement lourd) ou simplement les données d\'apparence de base pour le jeu.",
		"Per avviare Football Manager Mobile, il gioco deve poter recuperare i dati più recenti dai nostri server. Includere le immagini dei giocatori (download lento) o solo le skin di base richieste dal gioco?",
		"Para poder iniciar Football Manager Mobile, el juego necesita recopilar los últimos datos de nuestros servidores; indica si deseas incluir imágenes de jugador (descarga pesada) o solo la apariencia básica necesaria para jugar.",
		/* 34 ****************************************************************/
		"Player Pictures",
		"Grand téléchargement",
		"Pacchetto completo",
		"Descarga grande",
		/* 35 ****************************************************************/
		"Basic Data Only",
		"Données de base seulement",
		"Solo dati essenziali",
		"Datos necesarios solo",
		/* 36 ****************************************************************/
		"The version of the game you are playing appears to have been obtained from an unofficial source. If this is the case, please visit the Google Play store where you can buy an official version.If you have received this message in error, please contact SEGA customer support: help@support.example",
		"Votre version du jeu semble provenir d'une source non officielle. Si tel est le cas, veuillez visiter le Google Play store où vous pourrez acheter une version officielle. Si vous avez reçu ce message d'erreur, veuillez contacter le service clientèle de SEGA : help@support-fr.example",
		"Sembra che la versione del gioco a cui stai giocando arrivi da una fonte non ufficiale. Se è così, visita il negozio Google Play, dove potrai acquistare la versione ufficiale. Se hai ricevuto questo messaggio per errore, contatta l'Assistenza clienti SEGA: help@support.example",
		"La versión del juego a la que estás jugando parece haber sido obtenida de una fuente no oficial. Si este es el caso, visita Google Play, donde podrás adquirir la versión oficial. Si has recibido este mensaje por error, por favor, ponte en contacto con el servicio de atención al cliente de SEGA: help@support.example",
		/* 37 ****************************************************************/
		"Your maximum daily download limit has been exceeded. If you have received this message in error, please contact help@support.example and provide the following information.",
		"Votre limite quotidienne de téléchargements a été atteinte. Si ce message vous est parvenu par erreur, veuillez contacter help@support.example en leur fournissant les informations suivantes.",
		"Hai superato il limite massimo giornaliero di download. Se hai ricevuto questo messaggio per errore, contatta help@support.example e fornisci le seguenti informazioni.",
		"Has sobrepasado tu límite diario de descargas. Si has recibido este mensage por error, ponte en contacto con help@support.example y comunícales la siguiente información.",
		/* 38 ****************************************************************/
		"The download failed because the server returned an error. If you have received this message in error, please contact help@support.example and provide the following information.",
		"Échec du téléchargement : le réseau a généré une erreur. Si ce message vous est parvenu par erreur, veuillez contacter help@support.example en leur fournissant les informations suivantes.",
		"Il download non è riuscito perché il server ha riportato un errore. Se hai ricevuto questo messaggio per errore, contatta help@support.example e fornisci le seguenti informazioni.",
		"No se ha completado la descarga porque el servidor ha detectado un error. Si has recibido este mensage por error, ponte en contacto con help@support.example y comunícales la siguiente información.",
		/* 39 ****************************************************************/
		"Android Device ID: %1$s",
		"ID de l'aappareil Android: %1$s",
		"ID Dispositivo Android: %1$s",
		"Dispositivo Android: %1$s",
		/* 40 ****************************************************************/
		"Unable to connect to download servers. Please make sure a network connection is available and Google Play is installed.",
		"Impossible de se connecter aux serveurs de téléchargement. Assurez-vous qu’une connexion réseau soit disponible et que Google Play soit installé.",
		"Impossibile connettersi ai server per effettuare il download. Assicurati che la connessione sia disponibile e che Google Play sia installato.",
		"No se ha podido conectar con los servidores de descarga. Asegúrate de tener una conexión a la red disponible y Google Play instalado.",
		/* 41 ****************************************************************/
		"Please sign in to your Google Play account and try again",
		"Veuillez vous connecter à votre compte Google Play et réessayer.",
		"Effettua l’accesso al tuo account Google Play e riprova.",
		"Inicia una sesión con tu cuenta de Google Play y vuelve a intentarlo."
	};
	/**
	 * Holds the highest block index, not a count of blocks. When a block 42 is appended, this must
	 * rise to 42. Otherwise 42 * 4 = 168 exceeds the bound of 164 in get_translation and the
	 * request returns text from block 0.
	 */
	public int MAX_TRANSLATION_STRINGS = 41;

	/**
	 * Stays null until the first call to get_instance creates it.
	 */
	private static Language instance;

	/**
	 * Private, so get_instance is the only place an instance is created.
	 */
	private Language()
	{
	}

	/**
	 * Returns ENGLISH until set_language has matched a prefix or fallen back to its default.
	 */
	public LANGUAGE get_language()
	{
		return device_language;
	}

	/**
	 * Being static synchronized, this locks on the class. Two threads making the first call
	 * therefore cannot each build an instance, and every later call returns the same object. Only
	 * this method locks: set_language and get_translation read and write device_language without
	 * synchronization.
	 */
	public static synchronized Language get_instance()
	{
		if (instance == null)
		{
			instance = new Language();
		}
		return instance;
	}

	/**
	 * Package-private. Computes the index as text_number * NUM_LANGUAGES plus the slot for
	 * device_language, and returns that array element. For example, message 6 with ITALIAN gives 6
	 * * 4 = 24, plus 2 = 26, which is "Errore durante il download". For block 39 the returned text
	 * still contains %1$s, so the value has to go through a formatter such as String.format to be
	 * filled in.
	 */
	String get_translation(int text_number)
	{
		// The bound below checks only the upper end. A text_number of -1 gives -4, which passes
		// the check. Adding an offset of at most 3 leaves the index negative, so the array access
		// throws ArrayIndexOutOfBoundsException.
		int start_of_block = text_number * NUM_LANGUAGES;
		// MAX_TRANSLATION_STRINGS is the last block index, so this bound is the start of the last
		// block: 41 * 4 = 164. A text_number of 41 gives 164, which passes and reaches indices 164
		// to 167. A text_number of 42 gives 168, which is reset to 0. The language offset is still
		// added after the reset, so with FRENCH an out-of-range request returns index 1, the
		// French text of message 0.
		if (start_of_block > (MAX_TRANSLATION_STRINGS * NUM_LANGUAGES))
		{
			start_of_block = 0;
		}     // take first line in case of error

		// The offsets added here are the slot positions described on the enum. ENGLISH reaches
		// default and adds 0.
		switch (device_language)
		{
			case FRENCH:
				start_of_block += 1;
				break;
			case ITALIAN:
				start_of_block += 2;
				break;
			case SPANISH:
				start_of_block += 3;
				break;
			default:
				break;
		}
		// Stays in range for text_number 0 to 41 because the largest index, 164 + 3 = 167, is the
		// last of the 168 entries.
		return translation_strings[start_of_block];
	}

	/**
	 * Package-private. Tests lang_result against eight prefixes in order, en, En, fra, Fra, it,
	 * It, esp, Esp, and stops at the first match. With no match it sets ENGLISH. startsWith is
	 * case-sensitive, so "EN" or "FRA" match nothing and end up as ENGLISH. A null argument
	 * returns early, leaving the previous language unchanged and skipping the PISDLIB call.
	 */
	void set_language(String lang_result)
	{
		if (lang_result == null)
		{
			if (display_debug)
			{
				Log.i(APP_TAG, "Language::set_language() - System Language: (null)");
				Log.i(APP_TAG, "Language::set_language() - Language not set");
			}
			// This return is needed because every check below calls lang_result.startsWith, which
			// would throw NullPointerException on null.
			return;
		}
		else
		{
			int length = lang_result.length();
			// Unlike the null branch, an empty string does not return here. It skips the PISDLIB
			// call and continues to the prefix checks. None of the non-empty prefixes match "", so
			// the method ends by setting ENGLISH.
			if (length == 0)
			{
				if (display_debug)
				{
					Log.i(APP_TAG, "Language::set_language() - System Language: (empty string)");
					Log.i(APP_TAG, "Language::set_language() - Language not set");
				}
			}
			else
			{
				// Receives the raw string exactly as passed, not the LANGUAGE chosen below. It
				// runs for every non-empty value, including ones that match no prefix. Because it
				// runs before matching, it has already been called by the time the language is
				// decided.
				PISDLIB.PISDSetAndroidLanguage(lang_result);
				if (display_debug)
				{
					Log.i(APP_TAG, "Language::set_language() - System Language: " + lang_result);
				}
			}
		}

		/* each language is matched by both a lower-case and a capitalised prefix */
		String english_check_string = "en";
		// Tested first. "english" matches here, while "English" fails here and matches the next
		// check.
		if (lang_result.startsWith(english_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - ENGLISH detected");
			device_language = LANGUAGE.ENGLISH;
			return;
		}

		String secondary_english_check_string = "En";
		if (lang_result.startsWith(secondary_english_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - ENGLISH detected via secondary string");
			device_language = LANGUAGE.ENGLISH;
			return;
		}

		// Needs three letters. "Français" matches the capitalised check below, but "fr" alone or
		// "french" (which begins "fre") match nothing and fall through to ENGLISH.
		String french_check_string = "fra";
		if (lang_result.startsWith(french_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - FRENCH detected");
			device_language = LANGUAGE.FRENCH;
			return;
		}

		String secondary_french_check_string = "Fra";
		if (lang_result.startsWith(secondary_french_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - FRENCH detected via secondary string");
			device_language = LANGUAGE.FRENCH;
			return;
		}

		// Needs only two letters, so "italiano" matches here and "Italiano" matches the next
		// check.
		String italian_check_string = "it";
		if (lang_result.startsWith(italian_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - ITALIAN detected");
			device_language = LANGUAGE.ITALIAN;
			return;
		}

		String secondary_italian_check_string = "It";
		if (lang_result.startsWith(secondary_italian_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - ITALIAN detected via secondary string");
			device_language = LANGUAGE.ITALIAN;
			return;
		}

		// Needs three letters. "Español" matches the capitalised check below, while "es" alone or
		// "Spanish" match nothing and become ENGLISH.
		String spanish_check_string = "esp";
		if (lang_result.startsWith(spanish_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - SPANISH detected");
			device_language = LANGUAGE.SPANISH;
			return;
		}

		String secondary_spanish_check_string = "Esp";
		if (lang_result.startsWith(secondary_spanish_check_string))
		{
			Log.i(APP_TAG, "Language::set_language() - SPANISH detected via secondary string");
			device_language = LANGUAGE.SPANISH;
			return;
		}

		// Reached by any non-null string that matched no prefix, including the empty string. It
		// overwrites whatever was set before, so a later unrecognised value turns an earlier
		// FRENCH back into ENGLISH.
		Log.i(APP_TAG, "Language::set_language() - UNKNOWN, using ENGLISH");
		device_language = LANGUAGE.ENGLISH;
	}
}
