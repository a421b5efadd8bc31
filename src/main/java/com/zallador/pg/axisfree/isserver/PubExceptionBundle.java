/*
 * Defines numbered keys and English texts for error messages across many service areas, such as
 * the HTTP client, MIME, S/MIME, storage, caching and package handling. Each public constant is
 * the decimal string of a number, and the static contents table pairs such a string with a
 * template whose numbered {n} slots take the caller's arguments. A caller passes a constant as the
 * lookup key and the table is handed out through getContents. getProdComponent and getFacility
 * return the same fixed values whatever key is asked for. All state is static and fixed once the
 * class is loaded, so the constants and the table rows must be kept in step by hand.
 */
package com.zallador.pg.axisfree.isserver;

import com.wm.util.B2BListResourceBundle;

/**
 * Adds no instance state: every instance returns the same table and the same two fixed values, so
 * it does not matter which instance serves a lookup.
 */
public class PubExceptionBundle extends B2BListResourceBundle {

	/**
	 * Every key in this bundle is the decimal text of a number. String.valueOf(9001) yields
	 * "9001", and a lookup matches that string, not the constant's name. Renumbering a constant
	 * detaches it from its message, and two constants given the same number resolve to the same
	 * row.
	 */
	public static final String BYTE_ARRAY_NEEDED = String.valueOf(9001);

	/**
	 * Its row holds the fixed text "base string B" with no slot, so MessageFormat ignores any
	 * arguments passed with this key.
	 */
	public static final String ITEM_B = String.valueOf(9002);

	/**
	 * Like ITEM_B, its text takes no argument; the two rows differ only in the final letter of the
	 * text and in their numbers, 9002 and 9003.
	 */
	public static final String ITEM_C = String.valueOf(9003);

	// CLIENT
	public static final String URL_IS_NULL = String.valueOf(9004);

	/**
	 * The text lists both accepted prefixes with their colons, with the quotes escaped in the Java
	 * literal; no slot shows the URL that failed.
	 */
	public static final String URL_WRONG_BEGINNING = String.valueOf(9005);

	/**
	 * This covers a method that is absent; a method that is present but not accepted has its own
	 * key, INVALID_HTTP_METHOD, whose slot shows the value.
	 */
	public static final String HTTP_METHOD_NULL = String.valueOf(9006);

	/**
	 * This is the POST rule: at most one of data.stream, data.bytes and data.mimeStream may be
	 * set. The GET counterpart below forbids all three.
	 */
	public static final String CLIENT_HTTP_EXP1 = String.valueOf(9007);

	/**
	 * This is the GET counterpart of CLIENT_HTTP_EXP1. Here none of the three data inputs may be
	 * given at all.
	 */
	public static final String CLIENT_HTTP_EXP2 = String.valueOf(9008);

	/**
	 * The slot leads the text, so the parameter name comes first: "url" gives "url: input
	 * parameter required".
	 */
	public static final String CLIENT_HTTP_INPUT_PARAM_REQ = String.valueOf(9009);

	/**
	 * Slot {0} is the rejected method as given, so "FETCH" yields "invalid HTTP method: FETCH".
	 */
	public static final String INVALID_HTTP_METHOD = String.valueOf(9010);

	/**
	 * Slot {0} follows "Invalid header " after a space and no colon, unlike the SMTP field rows
	 * below.
	 */
	public static final String CLIENT_INVALID_HEADER = String.valueOf(9011);

	/**
	 * Slot {0} is the TO value that failed; the CC and BCC rows use the same "field: {0}" shape,
	 * so the three differ only in the field name.
	 */
	public static final String CLIENT_SMTP_INVALID_TO_FIELD = String.valueOf(9012);

	/**
	 * Same shape as CLIENT_SMTP_INVALID_TO_FIELD, with the CC value in slot {0}.
	 */
	public static final String CLIENT_SMTP_INVALID_CC_FIELD = String.valueOf(9013);

	/**
	 * Same shape again, for the BCC value; each of the three recipient fields has its own number,
	 * 9012 to 9014.
	 */
	public static final String CLIENT_SMTP_INVALID_BCC_FIELD = String.valueOf(9014);

	/**
	 * The text fixes the required type of the files input as Values[]; it takes no argument, so
	 * the type actually supplied is not shown.
	 */
	public static final String CLIENT_SMTP_INVALID_FILES = String.valueOf(9015);

	/**
	 * By its text, the reported case is an attachment that carries neither a filename nor content.
	 */
	public static final String CLIENT_SMTP_NO_FILE_CONTENT = String.valueOf(9016);

	/**
	 * The text requires mimeStream to be an InputStream and takes no argument.
	 */
	public static final String CLIENT_SMTP_INVALID_MIMESTREAM = String.valueOf(9017);

	/**
	 * This is numbered 9380 although it sits in the CLIENT group. Numbers are unique across the
	 * whole file, not per group, so a new key must avoid every value already used here; the
	 * highest is 9383.
	 */
	public static final String CLIENT_HTTP_KERBEROS_SVCPRINCIPAL_REQ = String.valueOf(9380);

	/**
	 * The text ties clientPassword to clientPrincipal: the password is demanded only when a
	 * principal is supplied.
	 */
	public static final String CLIENT_HTTP_KERBEROS_PRINCIPALPASSWORD_REQ = String.valueOf(9381);

	// DATE
	public static final String DATE_PATTERN_REQUIRED = String.valueOf(9018);

	// FILE
	public static final String NO_FILENAME_SUPPLIED = String.valueOf(9019);

	/**
	 * FILE_DOES_NOT_EXISTS (9256) carries nearly the same text, with the name in brackets. They
	 * are separate keys, so the constant chosen decides the wording. The same holds for
	 * FILE_IS_DIR and FILE_IS_A_DIRECTORY.
	 */
	public static final String FILE_DOESNOT_EXIST = String.valueOf(9020);

	/**
	 * Slot {0} is printed bare, as in the other FILE rows; the FILESTORE rows from 9256 onward
	 * wrap the name in square brackets instead.
	 */
	public static final String FILE_CANNOT_BE_READ = String.valueOf(9021);

	/**
	 * With "/tmp/x" this gives "/tmp/x is a directory", while FILE_IS_A_DIRECTORY gives "File
	 * [/tmp/x] exists, but is a directory".
	 */
	public static final String FILE_IS_DIR = String.valueOf(9022);

	// FLOW
	public static final String MISSING_PARAM_NAME = String.valueOf(9023);

	/**
	 * The parameter name 'fileName' is fixed in the text, unlike MATH2_REQUIRED_PARAM_NUM, which
	 * takes the name through slot {0}.
	 */
	public static final String MISSING_PARAM_FILENAME = String.valueOf(9024);

	/**
	 * Slot {0} is the saved pipeline's name, printed bare after "Saved pipeline".
	 */
	public static final String SAVE_PIPELINE_NAME_NOT_EXIST = String.valueOf(9025);

	/**
	 * The name 'response' is fixed in the text; no argument is used.
	 */
	public static final String MISSING_PARAM_RESPONSE = String.valueOf(9026);

	/**
	 * Takes no argument; the text names InvokeState only as the thing that was unavailable.
	 */
	public static final String INVOKESTATE_NOT_AVAIL = String.valueOf(9027);

	/**
	 * The text names getLastError itself, so this key fits only that one call; it takes no
	 * argument.
	 */
	public static final String INVOKED_OUTOF_FLOW = String.valueOf(9028);

	/**
	 * Two slots, one for each alternative. RESPONSE_ONE_OF_THREE_REQD is the three-slot form.
	 */
	public static final String RESPONSE_ONE_OF_TWO_REQD = String.valueOf(9288);

	/**
	 * Slot {0} is the status code. Passed as an Integer, MessageFormat formats it as a number,
	 * which leaves a three-digit code such as 418 unchanged; passed as a String, it is printed as
	 * is.
	 */
	public static final String RESPONSE_CODE_NOT_ALLOWED = String.valueOf(9289);

	/**
	 * Slot {0} is the file the pipeline was to be read from; PIPELINE_SAVE_FAILED is the matching
	 * write-side message.
	 */
	public static final String PIPELINE_RESTORE_FAILED = String.valueOf(9310);

	/**
	 * Slot {0} is the target file. A save refused for lack of access has its own key,
	 * PIPELINE_SAVE_ACCESSDENIED.
	 */
	public static final String PIPELINE_SAVE_FAILED = String.valueOf(9311);
	
	/**
	 * Its number, 9338, lies inside the UM migration range 9334 to 9347 although it belongs with
	 * the pipeline rows, and its row sits among the BATCH_SERVICE rows.
	 */
	public static final String PIPELINE_SAVE_ACCESSDENIED = String.valueOf(9338);

	/**
	 * Takes no argument; 9331 and 9332 split the two missing names of an invoke between this key
	 * and INVOKE_SVCNAME_MISSING.
	 */
	public static final String INVOKE_IFCNAME_MISSING = String.valueOf(9331);

	/**
	 * Takes no argument; it reports the service name, where INVOKE_IFCNAME_MISSING reports the
	 * interface name.
	 */
	public static final String INVOKE_SVCNAME_MISSING = String.valueOf(9332);

	/**
	 * By this text, 'key' becomes required only when fromList is not null.
	 */
	public static final String LIST_PARAM_KEY_REQUIRED = String.valueOf(9029);

	// MIME
	public static final String MIME_CREATE_MIME_DATA = String.valueOf(9030);

	/**
	 * The index must be non-negative, so 0 is valid; only negative or non-integer input is
	 * reported.
	 */
	public static final String MIME_INDEX_NOT_INTEGER = String.valueOf(9031);

	/**
	 * Despite the name, the text is generic: slot {0} carries whichever input parameter is
	 * required, so "mimeData" gives "mimeData input parameter required".
	 */
	public static final String MIME_MISSING_MIMEMSG = String.valueOf(9032);

	/**
	 * The parameter name content is fixed in the text, where MIME_MISSING_MIMEMSG takes its name
	 * through a slot.
	 */
	public static final String MIME_MISSING_CONTENT_INPUT = String.valueOf(9033);

	/**
	 * By its text, the fault reported is content already being present, the reverse of
	 * MIME_MISSING_CONTENT_INPUT.
	 */
	public static final String MIME_CONTENT_NOT_EMPTY = String.valueOf(9034);

	/**
	 * The numbers 9157 to 9165 form a second MIME range, apart from 9030 to 9034. This row takes
	 * no argument.
	 */
	public static final String MIME_CANNOT_CONVERT_HEADER = String.valueOf(9157);

	/**
	 * Covers headerLines being absent; MIME_HEADER_NOT_IDATA covers it being present with the
	 * wrong type.
	 */
	public static final String MIME_MISSING_HEADER = String.valueOf(9158);

	/**
	 * The text requires headerLines to be an IData instance; takes no argument.
	 */
	public static final String MIME_HEADER_NOT_IDATA = String.valueOf(9159);

	/**
	 * Covers body being absent; MIME_BODY_NOT_IDATA covers a body of the wrong type.
	 */
	public static final String MIME_MISSING_BODY = String.valueOf(9160);

	/**
	 * The text requires the bytes input to be a byte array; MIME_BYTES_NOT_INPUTSTREAM is the
	 * check on the stream input.
	 */
	public static final String MIME_BYTES_NOT_BYTE_ARRAY = String.valueOf(9161);

	/**
	 * Despite BYTES in the name, the text is about the 'stream' input, which must be an
	 * InputStream.
	 */
	public static final String MIME_BYTES_NOT_INPUTSTREAM = String.valueOf(9162);

	/**
	 * The text requires body to be an IData instance; takes no argument.
	 */
	public static final String MIME_BODY_NOT_IDATA = String.valueOf(9163);

	/**
	 * The input name 'stream' is fixed in the text, so no argument is used and the underlying read
	 * error is not shown.
	 */
	public static final String MIME_ERROR_READING_INPUTSTREAM = String.valueOf(9164);

	/**
	 * Despite NOT_NULL in the name, the text reports that both 'bytes' and 'stream' are absent.
	 */
	public static final String MIME_BOTH_BYTES_STREAM_NOT_NULL = String.valueOf(9165);

	// RECORD
	public static final String RECORD_MISSING_XMLVALUES = String.valueOf(9035);

	public static final String RECORD_MISSING_RECORD = String.valueOf(9036);

	/**
	 * 9182 sits far from 9036, the number of RECORD_MISSING_RECORD, which this entry mirrors for
	 * documents.
	 */
	public static final String DOCUMENT_MISSING_DOCUMENT = String.valueOf(9182);

	/**
	 * By its text, one or both of recordList and name are missing, and the message does not say
	 * which.
	 */
	public static final String RECORD_MISSING_RECORDLIST_NAME = String.valueOf(9037);

	/**
	 * This is the document counterpart of RECORD_MISSING_RECORDLIST_NAME, numbered 9183, directly
	 * after DOCUMENT_MISSING_DOCUMENT.
	 */
	public static final String DOCUMENT_MISSING_DOCUMENTLIST_NAME = String.valueOf(9183);

	// SMIME
	public static final String SMIME_INVALID_CERT_INPUT = String.valueOf(9038);

	/**
	 * The unindexed form; SMIME_CERT_ATIDX_NOT_RECOG adds the position of the certificate through
	 * slot {0}.
	 */
	public static final String SMIME_CERT_NOT_RECOGNIZABLE = String.valueOf(9039);

	/**
	 * Slot {0} is the index of the failing certificate, so 2 gives "Certificate at index 2 not in
	 * recognizable format".
	 */
	public static final String SMIME_CERT_ATIDX_NOT_RECOG = String.valueOf(9040);

	/**
	 * Indexed like SMIME_CERT_ATIDX_NOT_RECOG, but the text reports invalid input at that position
	 * rather than an unrecognized format.
	 */
	public static final String SMIME_INVALID_CERT_ATIDX = String.valueOf(9041);

	/**
	 * Slot {0} is appended after the fixed text with only a space between, so an empty argument
	 * leaves a trailing space.
	 */
	public static final String SMIME_CANNOT_CREATE_SMIMEOBJ = String.valueOf(9042);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_INVALID_INPUTSTREAM = String.valueOf(9043);

	/**
	 * Takes no argument; the text names InputData as the input whose format was not recognized.
	 */
	public static final String SMIME_INPUTDATA_NOT_RECOG = String.valueOf(9044);

	/**
	 * Unindexed; the indexed forms are SMIME_INVALID_RECIP_CERT_ATIDX and
	 * SMIME_INVALID_RECIP_CERT_ATIDX_NOTRECOG.
	 */
	public static final String SMIME_INVALID_RECIP_CERT = String.valueOf(9045);

	/**
	 * This is numbered 9000, below the 9001 that opens the file, although it sits in the SMIME
	 * block. Numbering does not follow the grouping.
	 */
	public static final String SMIME_INVALID_RECIP_CERT_ATIDX_NOTRECOG = String.valueOf(9000);

	/**
	 * Slot {0} is the index, as in SMIME_INVALID_CERT_ATIDX, but for the recipient certificates.
	 */
	public static final String SMIME_INVALID_RECIP_CERT_ATIDX = String.valueOf(9046);

	/**
	 * Slot {0} is the key length as supplied. An Integer 1024 is formatted by MessageFormat with
	 * grouping in an English locale, printing "1,024", while the String "1024" prints unchanged.
	 */
	public static final String SMIME_INCORRECT_KEYLENGTH = String.valueOf(9047);

	/**
	 * Slot {0} is the algorithm name that was not supported.
	 */
	public static final String SMIME_UNSUPPORTED_ALGTHM = String.valueOf(9048);

	/**
	 * Like SMIME_CANNOT_CREATE_SMIMEOBJ, slot {0} is appended after a single space at the end of
	 * the text.
	 */
	public static final String SMIME_COULD_NOT_CREATE_SMIME_ENVOBJ = String.valueOf(9049);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_INVALID_PRIVKEY_INFO = String.valueOf(9050);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_INVALID_CERT_INFO = String.valueOf(9051);

	/**
	 * The text speaks of the signer certificate file information, where SMIME_CERT_FILE_NOT_RECOG
	 * reports the file's format.
	 */
	public static final String SMIME_INVALID_SIGNER_CERT = String.valueOf(9052);

	/**
	 * Takes no argument, so the file concerned is not named; SECURITY_FILE_NOTRECOG_FORMAT is the
	 * form that names it.
	 */
	public static final String SMIME_CERT_FILE_NOT_RECOG = String.valueOf(9053);

	/**
	 * Slot {0} is appended after a single space, as in the other "Could not create" S/MIME rows.
	 */
	public static final String SMIME_NOT_CREATE_SIGNED_OBJ = String.valueOf(9054);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_COULD_NOT_RETR_CONTENT = String.valueOf(9055);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_ENCRYPTED_CONTENT_NOT_RECOG = String.valueOf(9056);

	/**
	 * Unindexed; the indexed recipient form is SMIME_INVALID_RECIP_CERT_ATIDX_NOTRECOG.
	 */
	public static final String SMIME_RECIP_CERT_NOT_RECOG = String.valueOf(9057);

	/**
	 * Takes no argument, so the certificate concerned is not named.
	 */
	public static final String SMIME_CERT_CANNOT_DECRYPT = String.valueOf(9058);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_NOT_VALID_PRIVKEY = String.valueOf(9059);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_UNABLE_DECRYPT_SYMKEY = String.valueOf(9060);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_CERTS_ONLYDATA_NOTRECOG = String.valueOf(9061);

	/**
	 * Takes no argument.
	 */
	public static final String SMIME_SIGNED_CONTENT_NOTRECOG = String.valueOf(9062);

	/**
	 * Slot {0} is the key alias that had no PrivateKey entry. PKCS7_KEY_ENTRY_NULL reuses this
	 * row.
	 */
	public static final String SMIME_KEY_ENTRY_NULL = String.valueOf(9270);

	/**
	 * This alias has the same number, 9270, as SMIME_KEY_ENTRY_NULL, so both names yield "No
	 * PrivateKey entry found for key alias {0}." It has no row of its own. Giving it one would add
	 * a second row with key "9270".
	 */
	public static final String PKCS7_KEY_ENTRY_NULL = SMIME_KEY_ENTRY_NULL;

	/**
	 * Takes no argument; it is numbered 9286, among the HandlerSvcs numbers 9284 to 9293, although
	 * it sits in the SMIME block.
	 */
	public static final String HSM_KEYSTORE_NOT_SUPPORTED = String.valueOf(9286);

	// STRING
	public static final String STRING_MISSING_STRING = String.valueOf(9063);

	/**
	 * The text nearly matches BYTE_ARRAY_NEEDED, but the two are separate keys, 9064 and 9001, so
	 * the constant chosen decides the wording.
	 */
	public static final String STRING_BYTES_MUST_BYTES = String.valueOf(9064);

	// SYNC
	public static final String SYNC_EXCLU_WAIT = String.valueOf(9065);

	/**
	 * Takes no argument; SYNC_EXCLU_WAIT reports that the wait is already held, this one that it
	 * could not be obtained.
	 */
	public static final String SYNC_CANNOT_OBTAIN_WAIT = String.valueOf(9066);

	/**
	 * Takes no argument, so the length of the wait is not shown.
	 */
	public static final String SYNC_WAIT_TIMEOUT = String.valueOf(9067);

	// TABLE
	public static final String TABLE_NO_STRINGTABLE_DATA = String.valueOf(9068);

	/**
	 * Takes no argument; TABLE_WRONG_COLUMN_NAME is the row that carries detail through a slot.
	 */
	public static final String TABLE_NO_COLUMN_NAME = String.valueOf(9069);

	/**
	 * The text puts a CRLF after {0}, so the hint about column names starts on its own line.
	 */
	public static final String TABLE_WRONG_COLUMN_NAME = String.valueOf(9070);

	/**
	 * Takes no argument.
	 */
	public static final String TABLE_NO_ROW_DATA = String.valueOf(9071);

	/**
	 * The text states that table to documentList conversion is automatic and takes no argument.
	 */
	public static final String TABLE_DEPRECATED_SVC = String.valueOf(9072);

	/**
	 * Takes no argument; it reports the table input missing as a whole, where the other TABLE rows
	 * report a part of it.
	 */
	public static final String TABLE_NO_TABLE = String.valueOf(9073);

	// UTIL
	public static final String UTIL_CANNOT_PROCESS_NULL = String.valueOf(9074);

	/**
	 * Takes no argument; UTIL_INPUT_NOT_BYTE_OR_STREAM widens the accepted types to a byte array
	 * or an inputstream.
	 */
	public static final String UTIL_INPUT_NOT_BYTE_ARRAY = String.valueOf(9075);

	/**
	 * The text ties the wrong format to a certificate that cannot be loaded, and takes no
	 * argument.
	 */
	public static final String UTIL_INPUT_INCORRECT_FORMAT = String.valueOf(9076);

	/**
	 * Covers an algorithm that is absent; UTIL_UNSUPPORT_ALG_SPECIFIED covers one that is given
	 * but unsupported.
	 */
	public static final String UTIL_NO_ALG_SPECIFIED = String.valueOf(9077);

	/**
	 * Takes no argument, so the unsupported algorithm is not named, unlike
	 * SMIME_UNSUPPORTED_ALGTHM.
	 */
	public static final String UTIL_UNSUPPORT_ALG_SPECIFIED = String.valueOf(9078);

	/**
	 * Slot {0} is what the input is given to, so "digest" gives "Input to digest must be an
	 * inputstream."; 9382 and 9383 sit at the top of the number range although they are declared
	 * in the UTIL group.
	 */
	public static final String UTIL_INPUT_NOT_INPUT_STREAM = String.valueOf(9382);

	/**
	 * No slot; by the text either a byte array or an inputstream is accepted.
	 */
	public static final String UTIL_INPUT_NOT_BYTE_OR_STREAM = String.valueOf(9383);

	// PKCS7
	public static final String PKCS7_NO_KEYS = String.valueOf(9079);

	/**
	 * The text names byte[] as the only accepted form of data to sign; takes no argument.
	 */
	public static final String PKCS7_DATA_INCORRECT_FORMAT = String.valueOf(9080);

	/**
	 * Two slots, filled in the order given.
	 */
	public static final String PKCS7_ERROR_PROCESS_SIGNERINFO = String.valueOf(9081);

	/**
	 * Slot {0} is appended after "for the data: ", so it is detail following the colon.
	 */
	public static final String PKCS7_ERROR_CREATE_SIGNATURE = String.valueOf(9082);

	/**
	 * Covers an absent signature; PKCS7_NOT_PKCS7_DATA covers one that is present but of the wrong
	 * kind.
	 */
	public static final String PKCS7_NO_SIGNATURE = String.valueOf(9083);

	/**
	 * By its text, this applies to a detached signature, for which the data must be supplied
	 * separately.
	 */
	public static final String PKCS7_NO_DATA_TO_VERIFY = String.valueOf(9084);

	/**
	 * Slot {0} follows the colon at the end of the text.
	 */
	public static final String PKCS7_ERROR_RECONSTRUCT_SIG = String.valueOf(9085);

	/**
	 * Takes no argument; the text requires PKCS#7 SignedData.
	 */
	public static final String PKCS7_NOT_PKCS7_DATA = String.valueOf(9086);

	/**
	 * By this text, a chain entry may be either a certificate instance or a byte[]. The single
	 * certificate entry below accepts only byte[].
	 */
	public static final String PKCS7_INVALID_DATA_BUILD_CHAIN = String.valueOf(9087);

	/**
	 * Slot {0} identifies the certificate entry, and the text accepts only byte[] for it.
	 */
	public static final String PKCS7_INVALID_DATA_FOR_CERT_ENTRY = String.valueOf(9088);

	/**
	 * Takes no argument; the text limits it to an implicitly signed message.
	 */
	public static final String PKCS7_CANNOT_RETRIEVE_CONTENT = String.valueOf(9168);

	/**
	 * Numbered 9216, between CLIENT_INVALID_PRIVATE_KEY 9215 and CLIENT_INVALID_CERT_CHAIN 9217,
	 * although it sits in the PKCS7 group.
	 */
	public static final String PKCS7_INVALID_CERT_FORMAT = String.valueOf(9216);

	// WEB
	public static final String WEB_PARAM_MISSING = String.valueOf(9089);

	/**
	 * Slot {0} names the parameter but the expected type is not given, unlike INVALID_PARAM_TYPE,
	 * which has a second slot for it.
	 */
	public static final String WEB_PARAM_INCORRECT_TYPE = String.valueOf(9090);

	/**
	 * Slot {0} is a third candidate alongside the fixed '$filestream' and '$filedata'. The text
	 * demands that at least one of the three be non-null.
	 */
	public static final String WEB_PARSEXMLDATA_MISSING = String.valueOf(9091);

	/**
	 * The text has two spaces after the colon, so "500" gives "Http Error:  500"; its row is
	 * placed after the two-argument form.
	 */
	public static final String WEB_HTTP_ERROR = String.valueOf(9092);

	/**
	 * This takes two arguments joined by " - ". WEB_HTTP_ERROR above is the one-argument form.
	 */
	public static final String WEB_HTTP_ERROR_WITH_STATUS = String.valueOf(9093);

	// LDAP
	public static final String LDAP_NO_URL_SPECIFIED = String.valueOf(9094);

	/**
	 * Takes no argument; LDAP_BAD_CONNECTION_KEY covers a key that is given but wrong and shows
	 * it.
	 */
	public static final String LDAP_NO_CONNECTION_KEY = String.valueOf(9095);

	/**
	 * Slot {0} is the rejected connection key.
	 */
	public static final String LDAP_BAD_CONNECTION_KEY = String.valueOf(9096);

	/**
	 * Takes no argument.
	 */
	public static final String LDAP_NO_LOOKUP_NAME = String.valueOf(9097);

	/**
	 * Takes no argument.
	 */
	public static final String LDAP_NO_SEARCH_FILTER = String.valueOf(9098);

	/**
	 * Takes no argument.
	 */
	public static final String LDAP_NO_TARGET_NAME = String.valueOf(9099);

	/**
	 * Takes no argument.
	 */
	public static final String LDAP_NO_MODIFICATIONS = String.valueOf(9100);

	/**
	 * Takes no argument.
	 */
	public static final String LDAP_NO_OBJECTCLASS = String.valueOf(9101);

	/**
	 * Takes no argument; the text reports schema information as unavailable rather than missing
	 * from input.
	 */
	public static final String LDAP_NO_SCHEMA_INFO = String.valueOf(9102);

	// REP
	public static final String REP_MISSING_PKGNAME = String.valueOf(9103);

	/**
	 * Takes no argument; the name 'publisher' is fixed in the text.
	 */
	public static final String REP_MISSING_PUBLISHER = String.valueOf(9104);

	/**
	 * By its text, either fileList or fileNamePattern satisfies the requirement.
	 */
	public static final String REP_MISSING_FILTER = String.valueOf(9105);

	/**
	 * Same text as PKGS_MISSING_PACKAGE, but a separate key, 9106 against 9108.
	 */
	public static final String REP_MISSING_PACKAGE = String.valueOf(9106);

	/**
	 * ''{0}'' prints the package name between single quotes. In a MessageFormat pattern, a doubled
	 * apostrophe stands for one literal apostrophe. The PKGS_* package messages use the same form.
	 */
	public static final String REP_RELEASE_EXISTS = String.valueOf(9107);

	/**
	 * Same text as PKGS_INVALID_PKGNAME, under a separate key, 9184 against 9145; ''{0}'' prints
	 * the name between single quotes.
	 */
	public static final String REP_INVALID_PKGNAME = String.valueOf(9184);

	/**
	 * The parameter name version is fixed in the text.
	 */
	public static final String REP_MISSING_RELEASE_VERSION = String.valueOf(9185);

	/**
	 * The parameter name JVMversion is fixed in the text.
	 */
	public static final String REP_MISSING_JVM_VERSION = String.valueOf(9186);

	/**
	 * The parameter name targetPkgVersion is fixed in the text.
	 */
	public static final String REP_MISSING_TARGET_VERSION = String.valueOf(9187);

	/**
	 * Slot {0} is the locale text that was rejected, so "xx_YY" gives "Invalid Locale: xx_YY".
	 */
	public static final String INVALID_LOCALE = String.valueOf(9188);

	/**
	 * The single text covers a bad pattern and bad input alike, so it does not say which of the
	 * two failed; INVALID_DATE_PATTERN names the pattern through a slot.
	 */
	public static final String INVALID_DT_PATTERN_OR_INPUT = String.valueOf(9189);

	// PKGS
	public static final String PKGS_MISSING_PACKAGE = String.valueOf(9108);

	/**
	 * The name 'packageFile' is fixed in the text; takes no argument.
	 */
	public static final String PKGS_MISSING_PACKAGE_FILE = String.valueOf(9109);

	// SCHEDU
	public static final String SCHEDU_NO_SVC = String.valueOf(9110);

	/**
	 * Covers an absent task ID; SCHEDU_INVALID_TASKID covers one that is given but wrong.
	 */
	public static final String SCHEDU_NO_TASKID = String.valueOf(9111);

	/**
	 * Takes no argument, so the rejected ID is not shown.
	 */
	public static final String SCHEDU_INVALID_TASKID = String.valueOf(9112);

	/**
	 * Slot {0} is the user name; the text puts a space before the colon, so "bob" gives "No such
	 * user present : bob".
	 */
	public static final String SCHEDU_NO_SUCH_USER = String.valueOf(9113);

	/**
	 * Takes no argument.
	 */
	public static final String SCHEDU_NO_TIME = String.valueOf(9114);

	/**
	 * Takes no argument.
	 */
	public static final String SCHEDU_NO_DATE = String.valueOf(9115);

	/**
	 * Takes no argument.
	 */
	public static final String SCHEDU_NO_INTERVAL = String.valueOf(9116);

	/**
	 * The three "not a ... task" rows split by task kind: one-time here, repeating at 9118 and
	 * complex at 9119.
	 */
	public static final String SCHEDU_NOT_ONETIME_TASK = String.valueOf(9117);

	/**
	 * Repeating-task counterpart of SCHEDU_NOT_ONETIME_TASK; takes no argument.
	 */
	public static final String SCHEDU_NOT_REPEATING_TASK = String.valueOf(9118);

	/**
	 * Complex-task counterpart of SCHEDU_NOT_ONETIME_TASK; takes no argument.
	 */
	public static final String SCHEDU_NOT_COMPLEX_TASK = String.valueOf(9119);

	// SECURITY
	public static final String SECURITY_INPUT_NOT_NULL = String.valueOf(9120);

	/**
	 * Slot {0} is the certificate file that was not found.
	 */
	public static final String SECURITY_FILE_NOT_FOUND = String.valueOf(9121);

	/**
	 * Slot {0} names the file, which SMIME_CERT_FILE_NOT_RECOG does not.
	 */
	public static final String SECURITY_FILE_NOTRECOG_FORMAT = String.valueOf(9122);

	/**
	 * Slot {0} is the file being read when the IO exception occurred.
	 */
	public static final String SECURITY_ERROR_READ_FILE = String.valueOf(9123);

	/**
	 * Takes no argument; its counterpart for the chain is SECURITY_INPUT_CERTS_NOTBYTES.
	 */
	public static final String SECURITY_INPUT_PRIV_KEY_NOTBYTES = String.valueOf(9200);

	/**
	 * By these texts, private key data is one byte[], while the chain is a byte[][] holding one
	 * byte[] per certificate.
	 */
	public static final String SECURITY_INPUT_CERTS_NOTBYTES = String.valueOf(9201);

	/**
	 * Slot {0} is the position within the certificate array, so 0 gives "Certificate at position 0
	 * in array is not in any recognizable format".
	 */
	public static final String SECURITY_CERT_NOTRECOG_FORMAT = String.valueOf(9202);

	// STORAGE
	public static final String STORAGE_INVALID_STORE_NAME = String.valueOf(9124);

	/**
	 * Three slots: the two accepted lock modes, then the value that was supplied.
	 */
	public static final String STORAGE_INVALID_LOCK_MODE = String.valueOf(9125);

	/**
	 * The STORAGE_EMPTY_* texts all speak of a null key or value, not an empty one.
	 */
	public static final String STORAGE_EMPTY_UNLOCK_KEY = String.valueOf(9126);

	/**
	 * Takes no argument; each STORAGE_EMPTY_* row names its operation in the text, here add.
	 */
	public static final String STORAGE_EMPTY_ADD_KEY = String.valueOf(9127);

	/**
	 * Here the operation is insert or update.
	 */
	public static final String STORAGE_EMPTY_PUT_KEY = String.valueOf(9128);

	/**
	 * Here the operation is get.
	 */
	public static final String STORAGE_EMPTY_GET_KEY = String.valueOf(9129);

	/**
	 * Here the operation is remove; it is numbered 9131 because 9130 belongs to
	 * STORAGE_INVALID_LOCK_TARGET.
	 */
	public static final String STORAGE_EMPTY_REMOVE_KEY = String.valueOf(9131);

	/**
	 * The only STORAGE_EMPTY_* row about a value rather than a key.
	 */
	public static final String STORAGE_EMPTY_PUT_VALUE = String.valueOf(9132);

	/**
	 * Takes no argument, so the key whose lock failed is not shown.
	 */
	public static final String STORAGE_NOLOCK_GET_KEY = String.valueOf(9133);

	/**
	 * Numbered 9130, between STORAGE_EMPTY_GET_KEY 9129 and STORAGE_EMPTY_REMOVE_KEY 9131, though
	 * declared after 9133.
	 */
	public static final String STORAGE_INVALID_LOCK_TARGET = String.valueOf(9130);

	// GD
	public static final String GD_MISSING_TID = String.valueOf(9134);

	/**
	 * The name alias is fixed text, like tid and service in the other GD rows.
	 */
	public static final String GD_MISSING_ALIAS = String.valueOf(9135);

	/**
	 * The text calls the parameter service and takes no argument.
	 */
	public static final String GD_MISSING_SVC = String.valueOf(9136);
	
	public static final String UID_ALREADY_REGISTERED = String.valueOf(9137);
	
	/**
	 * Slot {0} is the package name, quoted by ''{0}''. The activate, enable, disable, recover and
	 * reload rows share this shape; the install row at 9139 does not.
	 */
	public static final String PKGS_NOT_ALLOWED_ACT_WMROOT = String.valueOf(9138);
	
	/**
	 * {1} appears twice, so one argument fills both spots. {0} is whatever specified the target
	 * name.
	 */
	public static final String PKGS_NOT_ALLOWED_INS_WMROOT = String.valueOf(9139);
	
	/**
	 * Same shape as PKGS_NOT_ALLOWED_ACT_WMROOT, for enable.
	 */
	public static final String PKGS_NOT_ALLOWED_ENABLE_WMROOT = String.valueOf(9140);
	
	/**
	 * Same shape, for disable.
	 */
	public static final String PKGS_NOT_ALLOWED_DISABLE_WMROOT = String.valueOf(9141);
	
	/**
	 * Same shape, for recover.
	 */
	public static final String PKGS_NOT_ALLOWED_RECOVER_WMROOT = String.valueOf(9142);
	
	/**
	 * Slot {0} is the package file name, printed between single quotes; the text names the Inbound
	 * directory as where it was looked for.
	 */
	public static final String PKGS_WRONG_PACKAGE_FILE = String.valueOf(9143);
	
	/**
	 * Takes no argument, so the IO error itself is not shown.
	 */
	public static final String PKGS_IO_EXCEPTION = String.valueOf(9144);
	
	/**
	 * Same text as REP_INVALID_PKGNAME under a separate number, 9145.
	 */
	public static final String PKGS_INVALID_PKGNAME = String.valueOf(9145);
	
	/**
	 * Slot {0} is the name of the missing parameter, printed bare.
	 */
	public static final String UNIVERSALNAME_MISSING_PARAMETER = String.valueOf(9146);
	
	/**
	 * Slot {0} is the universal name that was looked up.
	 */
	public static final String UNIVERSALNAME_QNAME_NOT_FOUND = String.valueOf(9147);
	
	/**
	 * Slot {0} is the universal name and {1} what it is already defined for.
	 */
	public static final String UNIVERSALNAME_ALREADY_DEFINED = String.valueOf(9148);
	
	/**
	 * One slot; UNIVERSALNAME_ALREADY_DEFINED is the two-slot form naming what the name is defined
	 * for.
	 */
	public static final String UNIVERSALNAME_DEFINED_IN_NS = String.valueOf(9149);
	
	/**
	 * Slot {0} is the name that failed to parse as a QName.
	 */
	public static final String UNIVERSALNAME_NOT_VALID = String.valueOf(9150);

	/**
	 * Slot {0} is the parameter; the expected type is not named. Its row is placed second among
	 * the UNIVERSALNAME rows although its number, 9151, is the highest of them.
	 */
	public static final String UNIVERSALNAME_PARAMETER_TYPE = String.valueOf(9151);
	
	/**
	 * Numbered 9152, straight after the UNIVERSALNAME range, though it shares the shape of the
	 * other PKGS_NOT_ALLOWED rows at 9138 to 9142.
	 */
	public static final String PKGS_NOT_ALLOWED_RELOAD_WMROOT = String.valueOf(9152);
	
	/**
	 * The text says "Unknown package name" and does not mention salvage; slot {0} is the name,
	 * quoted.
	 */
	public static final String PKGS_NOT_EXIST_IN_SALVAGE = String.valueOf(9153);
	
	/**
	 * Slot {0} is the package name in single quotes; 9154 to 9156 report a requested state the
	 * package already has.
	 */
	public static final String PKGS_ALREADY_ACTIVE = String.valueOf(9154);
	
	/**
	 * Enable counterpart of PKGS_ALREADY_ACTIVE.
	 */
	public static final String PKGS_ALREADY_ENABLED = String.valueOf(9155);
	
	/**
	 * Disable counterpart of PKGS_ALREADY_ACTIVE.
	 */
	public static final String PKGS_ALREADY_DISABLED = String.valueOf(9156);
	
	/**
	 * The name bytes is fixed in the text; IO_MISSING_STREAM is the stream counterpart.
	 */
	public static final String IO_MISSING_BYTES = String.valueOf(9166);
	
	/**
	 * The name stream is fixed in the text; takes no argument.
	 */
	public static final String IO_MISSING_STREAM = String.valueOf(9167);
	
	/**
	 * Takes no argument.
	 */
	public static final String REVINVOKE_MISSING_REVPROXY_ALIAS = String.valueOf(9169);
	
	/**
	 * Takes no argument; the text speaks of the number of connections.
	 */
	public static final String REVINVOKE_MISSING_REVPROXY_NOCONN = String.valueOf(9170);
	
	/**
	 * Takes no argument; the threshold concerns outstanding requests.
	 */
	public static final String REVINVOKE_MISSING_THRESHOLD = String.valueOf(9171);
	
	/**
	 * Takes no argument.
	 */
	public static final String REVINVOKE_MISSING_CONID = String.valueOf(9172);
	
	/**
	 * Takes no argument.
	 */
	public static final String REVINVOKE_MISSING_LISTENER_TYPE = String.valueOf(9173);
	
	/**
	 * ''{0}'' prints the parameter between single quotes, so "document" gives "Invalid input.
	 * 'document' is a required parameter of type IData".
	 */
	public static final String PUBLISH_REQUIRED_PARAM_TYPE_IDATA = String.valueOf(9174);
	
	/**
	 * String counterpart of PUBLISH_REQUIRED_PARAM_TYPE_IDATA; it differs from
	 * PUBLISH_PARAM_TYPE_STRING by calling the parameter required.
	 */
	public static final String PUBLISH_REQUIRED_PARAM_TYPE_STRING = String.valueOf(9175);
	
	/**
	 * Type-only form; the text does not call the parameter required.
	 */
	public static final String PUBLISH_PARAM_TYPE_STRING = String.valueOf(9176);
	
	/**
	 * Slot {0} is printed in single quotes; the text demands a positive integer.
	 */
	public static final String PUBLISH_PARAM_TYPE_POSITIVE_INT = String.valueOf(9177);
	
	/**
	 * The text accepts only true or false.
	 */
	public static final String PUBLISH_PARAM_TYPE_BOOLEAN = String.valueOf(9178);
	
	/**
	 * Slot {0} is the parameter name; the same text "Missing required parameter: {0}" recurs under
	 * NERV_SUBSCRIBE_*, ER_SEND_MISSING_EVENT_PARAM and CACHE_MISSING_PARAM_NAME.
	 */
	public static final String MATH2_REQUIRED_PARAM_NUM = String.valueOf(9179);
	
	/**
	 * {0} appears twice, so the single parameter name is printed in both places.
	 */
	public static final String MATH2_PARAM_NUM_NOT_NUMBER = String.valueOf(9180);
	
	/**
	 * The name pattern is fixed in the text, where DATE_PATTERN_REQUIRED words the same
	 * requirement differently.
	 */
	public static final String DATE2_REQUIRED_PARAM_PATTERN = String.valueOf(9181);
	
	/**
	 * The name 'serverhost' is fixed in the text.
	 */
	public static final String MISSING_PARAMETER_SERVERHOST = String.valueOf(9190);
	
	/**
	 * The name 'username' is fixed in the text.
	 */
	public static final String MISSING_PARAMETER_USER_NAME = String.valueOf(9191);
	
	/**
	 * The name 'password' is fixed in the text.
	 */
	public static final String MISSING_PARAMETER_PASSWORD = String.valueOf(9192);
	
	/**
	 * Takes no argument.
	 */
	public static final String FTP_MISSING_FTP_SESSION_KEY = String.valueOf(9193);
	
	/**
	 * Takes no argument.
	 */
	public static final String FTP_NOT_LOGGED_IN = String.valueOf(9194);
	
	/**
	 * Fixed-name form; FTP_MISSING_PARAMETER takes the name through slot {0}.
	 */
	public static final String FTP_MISSING_PARAMETER_STRING = String.valueOf(9195);
	
	/**
	 * Slot {0} is the parameter name; the text matches PARAM_IS_MISSING word for word under a
	 * separate key.
	 */
	public static final String FTP_MISSING_PARAMETER = String.valueOf(9196);
	
	/**
	 * Takes no argument, so the mode that was given is not shown.
	 */
	public static final String FTP_INVALID_TRANSFER_MODE = String.valueOf(9197);
	
	/**
	 * By its text, the operation needs content or a filename.
	 */
	public static final String FTP_MISSING_CONTENT_OR_FILENAME = String.valueOf(9198);
	
	/**
	 * Slot {0} is the directory, so "/in" gives "/in is not a valid directory!".
	 */
	public static final String FTP_INVALID_DIR = String.valueOf(9199);
	
	/**
	 * Takes no argument, so the text does not name the offending parameter.
	 */
	public static final String FTP_BAD_LARGEFILETHRESHOLD = String.valueOf(9203);
	
	/**
	 * Slot {0} is the encoding the user specified.
	 */
	public static final String FTP_ENC_NOT_MATCH = String.valueOf(9210);
	
	/**
	 * ''{0}'' prints the name between single quotes, so "length" gives "'length' is required."
	 */
	public static final String IO_VAR_REQD = String.valueOf(9204);
	
	/**
	 * By its text, an absent value passes and 0 is accepted. IO_VAR_GT_ZERO is the stricter form.
	 */
	public static final String IO_VAR_OPT_GE_ZERO = String.valueOf(9205);
	
	/**
	 * The text states the bound: offset plus length must not exceed the size of the named input.
	 * With a size of 10, offset 4 and length 6 fit (4 + 6 = 10), but length 7 does not.
	 */
	public static final String IO_OFFSET_TOO_BIG = String.valueOf(9206);
	
	/**
	 * Takes no argument; IO_NO_RESET_SUPPORT is the matching text for reset.
	 */
	public static final String IO_NO_MARK_SUPPORT = String.valueOf(9207);
	
	/**
	 * Takes no argument.
	 */
	public static final String IO_NO_RESET_SUPPORT = String.valueOf(9208);
	
	/**
	 * By its text, 0 is rejected, where IO_VAR_OPT_GE_ZERO accepts it.
	 */
	public static final String IO_VAR_GT_ZERO = String.valueOf(9209);
	
	/**
	 * Takes no argument.
	 */
	public static final String CLIENT_LDAP_NO_CREDENTIALS = String.valueOf(9211);
	
	/**
	 * Slot {0} is the input name, so "dn" gives "dn is a required input".
	 */
	public static final String CLIENT_LDAP_MISSING_INPUT = String.valueOf(9212);
	
	/**
	 * Slot {0} is the notification target; this row and CLIENT_LDAP_NO_NOTIF split a duplicate
	 * registration from an absent one.
	 */
	public static final String CLIENT_LDAP_NOTIF_EXISTS = String.valueOf(9213);
	
	/**
	 * Slot {0} is the same kind of value as in CLIENT_LDAP_NOTIF_EXISTS.
	 */
	public static final String CLIENT_LDAP_NO_NOTIF = String.valueOf(9214);
	
	/**
	 * Takes no argument; CLIENT_INVALID_CERT_CHAIN and CLIENT_INVALID_PARTNER_CERT cover the other
	 * two inputs.
	 */
	public static final String CLIENT_INVALID_PRIVATE_KEY = String.valueOf(9215);
	
	/**
	 * Numbered 9217, one past the 9216 of PKCS7_INVALID_CERT_FORMAT.
	 */
	public static final String CLIENT_INVALID_CERT_CHAIN = String.valueOf(9217);
	
	/**
	 * Takes no argument.
	 */
	public static final String CLIENT_INVALID_PARTNER_CERT = String.valueOf(9218);
	
	// OPE
	public static final String OPE_INTERNAL_ACCESS_DENIED = String.valueOf(9220);
	/**
	 * Covers the password being absent; OPE_SEC_PASSWORD_REQUIRED covers it being present in the
	 * wrong type.
	 */
	public static final String OPE_PASSWORD_REQUIRED = String.valueOf(9221);
	/**
	 * Both this and OPE_INVALID_PASSWORD require the password to be a WmSecureString.
	 */
	public static final String OPE_SEC_PASSWORD_REQUIRED = String.valueOf(9222);
	/**
	 * Old and new passwords have separate keys, 9223 and 9224; neither takes an argument.
	 */
	public static final String OPE_OLD_PASSWORD_REQUIRED = String.valueOf(9223);
	/**
	 * New-password counterpart of OPE_OLD_PASSWORD_REQUIRED.
	 */
	public static final String OPE_NEW_PASSWORD_REQUIRED = String.valueOf(9224);
	public static final String OPE_INVALID_PASSWORD = String.valueOf(9225);
	/**
	 * Together with OPE_KEY_DOES_NOT_EXIST, this separates a key that already holds a password
	 * from one that holds none.
	 */
	public static final String OPE_KEY_ALREADY_EXISTS = String.valueOf(9226);
	/**
	 * The text asks for the password to be added as a new entry instead.
	 */
	public static final String OPE_KEY_DOES_NOT_EXIST = String.valueOf(9227);
	/**
	 * A null key and an empty key are reported under separate keys; OPE_KEY_IS_EMPTY covers the
	 * empty case.
	 */
	public static final String OPE_KEY_IS_NULL = String.valueOf(9228);
	public static final String OPE_KEY_IS_EMPTY = String.valueOf(9229);
	/**
	 * By its text, the input may be a string, bytes or chars.
	 */
	public static final String OPE_UTIL_INVALID_INPUT = String.valueOf(9230);
	/**
	 * Takes no argument; the name secureString is fixed in the text.
	 */
	public static final String OPE_UTIL_SECURE_STRING_NULL = String.valueOf(9231);
	
	// SIGNATURE
	public static final String XML_NOT_PROVIDED = String.valueOf(9232);
	/**
	 * Takes no argument.
	 */
	public static final String NODE_SELECTOR_EMPTY = String.valueOf(9233);
	/**
	 * The text asks for a set of values, not a single one.
	 */
	public static final String NO_RECIPIENT = String.valueOf(9234);
	/**
	 * By its text, either a recipientID or a recipientCert satisfies the requirement.
	 */
	public static final String XML_PARSE_EXC = String.valueOf(9235);
	/**
	 * Takes no argument, so the parser's own message is not shown.
	 */
	public static final String XPATH_CONTXT_FAILURE = String.valueOf(9236);
	/**
	 * Takes no argument.
	 */
	public static final String IMPROPER_KEY_INFO = String.valueOf(9237);
	/**
	 * The text ties the baseURI requirement to enveloping signatures only.
	 */
	public static final String BASE_URI_EMPTY_WHEN_ENVLPING = String.valueOf(9238);
	/**
	 * Takes no argument.
	 */
	public static final String URI_PROVIDES_NO_CTNT = String.valueOf(9239);
	/**
	 * Takes no argument.
	 */
	public static final String SIGNATURE_SEL_EMPTY = String.valueOf(9245);
	/**
	 * Takes no argument; its row is placed after
	 * UNABLE_TO_RESOLVE_CERT_FOR_SIGNATURE_VERIFICATION.
	 */
	public static final String SIGNATURE_NOT_FOUND = String.valueOf(9248);
	/**
	 * Slot {0} follows a literal #, so "obj1" gives "#obj1" as the URI the text asks for.
	 */
	public static final String IMPROPER_URI_AND_XMLOBJECTID = String.valueOf(9325);
	
	// VALIDATEPIPLINE
	public static final String PARAM_IS_MISSING = String.valueOf(9249);
	/**
	 * Same text as FTP_MISSING_PARAMETER under a separate number, 9249.
	 */
	public static final String INVALID_PARAM_TYPE = String.valueOf(9250);
	/**
	 * Slot {0} is the column and {1} the parameter, so ("id", "rows") gives "Column [id] is
	 * missing for the parameter: [rows]".
	 */
	public static final String COLUMN_IS_MISSING = String.valueOf(9251);
	/**
	 * Slot {0} is the key, placed in brackets with no space after "key".
	 */
	public static final String KEY_DOES_NOT_EXIST = String.valueOf(9252);
	/**
	 * Slot {0} is the value that failed, in brackets.
	 */
	public static final String VALUE_NOT_A_NUMBER = String.valueOf(9253);
	/**
	 * Date counterpart of VALUE_NOT_A_NUMBER.
	 */
	public static final String VALUE_NOT_A_DATE = String.valueOf(9254);
	/**
	 * Slot {0} is the pattern, in brackets directly after "pattern".
	 */
	public static final String INVALID_DATE_PATTERN = String.valueOf(9255);
	
	// FILESTORE
	public static final String FILE_DOES_NOT_EXISTS = String.valueOf(9256);
	/**
	 * Its text adds that the file exists, which FILE_IS_DIR leaves out.
	 */
	public static final String FILE_IS_A_DIRECTORY = String.valueOf(9257);
	/**
	 * Slot {0} is the directory that could not be created.
	 */
	public static final String DIR_CANNOT_CREATED = String.valueOf(9258);
	/**
	 * Slot {0} is the file; the text states it exists but is read-only.
	 */
	public static final String FILE_READONLY = String.valueOf(9259);
	/**
	 * Slot {0} is the directory; NOT_A_DIRECTORY covers a path that exists but is not a directory.
	 */
	public static final String DIRECTORY_DOES_NOT_EXIST = String.valueOf(9260);
	/**
	 * Slot {0} is the path, in brackets.
	 */
	public static final String NOT_A_DIRECTORY = String.valueOf(9261);
	/**
	 * Slot {0} is the original file and {1} what was copied.
	 */
	public static final String FAILED_TO_DELETE = String.valueOf(9262);
	/**
	 * Slot {0} is the path and {1} the name of the allowed list it was checked against.
	 */
	public static final String FILE_ACCESS_DENIED = String.valueOf(9263);
	/**
	 * Slot {0} is the properties file.
	 */
	public static final String FAILED_TO_LOAD_PROPS = String.valueOf(9264);
	/**
	 * Takes no argument; the name originalObject is fixed in the text.
	 */
	public static final String NOT_SERIALIZABLE = String.valueOf(9265);
	/**
	 * Slot {0} is the file that already exists.
	 */
	public static final String FILE_ALREADY_EXISTS = String.valueOf(9266);
	
	// PARAM_NUMLIST
	public static final String PARAM_NUMLIST_INDEX_IS_NULL = String.valueOf(9267);
	/**
	 * Two slots: {0} and then {1}, the value that could not be parsed.
	 */
	public static final String PARAM_NUMLIST_CONVERSION_FAILED = String.valueOf(9268);
	/**
	 * Slot {0} is printed bare, so "input" gives "input is null".
	 */
	public static final String PARAM_IS_NULL = String.valueOf(9269);
	/**
	 * Three slots: the index, then the low and high bounds. The arguments (5, 0, 3) give "Invalid
	 * index[5]. Value should be between 0 and 3".
	 */
	public static final String INDEX_NOT_IN_RANGE = String.valueOf(9271);
	/**
	 * Slot {0} is printed bare, so "name" gives "name cannot be empty"; PARAM_IS_NULL is the null
	 * counterpart.
	 */
	public static final String EMPTY_PARAM = String.valueOf(9272);
	
	// OLSON_UTIL
	public static final String INVALID_HOLIDAY_DATE_PATTERN = String.valueOf(9273);
	/**
	 * Slot {0} is the date text and {1} the pattern it failed to parse with.
	 */
	public static final String INVALID_HOLIDAY_DATE = String.valueOf(9274);
	/**
	 * The accepted values are the seven lowercase English day names listed in the text.
	 */
	public static final String INVALID_WEEKEND = String.valueOf(9275);
	
	// SystemDocGen_Util
	public static final String NOT_AN_ARRAY = String.valueOf(9276);
	
	// OSCommand_Util
	public static final String OSCOMMAND_ACCESS_DENIED = String.valueOf(9277);
	/**
	 * The single text covers both a missing path and a path that is not a directory, without
	 * telling which.
	 */
	public static final String WORKING_DIR_DOESNOT_EXIST = String.valueOf(9278);
	/**
	 * Slot {0} is the working directory that was checked against the allowed list.
	 */
	public static final String WORKING_DIR_ACCESS_DENIED = String.valueOf(9279);
	
	/**
	 * Slot {0} is the XPath of the signature node selector that matched no node.
	 */
	public static final String INVALID_SIGNATURE_NODE_SELCTOR_XPATH = String.valueOf(9280);
	/**
	 * Slot {0} is the recipient whose encryption certificate was not found.
	 */
	public static final String ENCRYPT_CERT_NOT_FOUND = String.valueOf(9281);
	/**
	 * Takes no argument.
	 */
	public static final String UNABLE_TO_RESOLVE_CERT_FOR_SIGNATURE_VERIFICATION = String.valueOf(9282);
	
	// SCHEMA
	public static final String INVALID_SCHEMA_LOC_PROVIDED = String.valueOf(9283);
	
	// HandlerSvcs
	public static final String HANDLER_FOLDER_NON_EMPTY = String.valueOf(9284);
	/**
	 * Slot {0} is the folder name and {1} the error text.
	 */
	public static final String HANDLER_INVALID_FOLDER_NAME = String.valueOf(9285);
	/**
	 * By this text, at least one of the three generate flags must be true; all three false is the
	 * reported case.
	 */
	public static final String HANDLER_INVALID_GENERATE_FLAGS = String.valueOf(9293);
	
	// RESPONSE
	public static final String RESPONSE_HDRFLD_NOT_ALLOWED = String.valueOf(9287);
	/**
	 * Slot {0} is the JMS property name; the text requires Java identifier part characters only.
	 */
	public static final String RESPONSE_HDRFLD_NOT_JAVA_IDENTIFIER = String.valueOf(9290);
	/**
	 * Slot {0} is the property name; the text rejects it as a reserved word.
	 */
	public static final String RESPONSE_HDRFLD_RESERVED_WORD = String.valueOf(9291);
	/**
	 * This is the JMS counterpart of RESPONSE_HDRFLD_NOT_ALLOWED, which covers the HTTP response
	 * header.
	 */
	public static final String RESPONSE_HDRFLD_NOT_ALLOWED_4JMS = String.valueOf(9292);
	
	//COMPAT_UTIL
	public static final String COMPAT_UTIL_ALL_AND_SPECIFIC = String.valueOf(9294);
	/**
	 * Together with COMPAT_UTIL_ALL_AND_SPECIFIC, this makes convertAllPackages and packageNames
	 * exclusive: true forbids names, and false requires them.
	 */
	public static final String COMPAT_UTIL_ALL_FALSE_NO_SPECIFIC = String.valueOf(9295);
	/**
	 * Slot {0} is the package name, printed bare.
	 */
	public static final String COMPAT_UTIL_PACKAGE_DISABLED = String.valueOf(9296);
	/**
	 * Slot {0} is the package name; COMPAT_UTIL_PACKAGE_DISABLED covers a package that exists but
	 * is not enabled.
	 */
	public static final String COMPAT_UTIL_PACKAGE_NOT_FOUND = String.valueOf(9297);
	/**
	 * Takes no argument.
	 */
	public static final String COMPAT_UTIL_LOCK_ERROR = String.valueOf(9298);
	/**
	 * Takes no argument, so the other user is not named; UM_MIGRATE_UTIL_LOCK_OTHER is the form
	 * that shows it.
	 */
	public static final String COMPAT_UTIL_LOCK_OTHER = String.valueOf(9299);
	
	//EDA
	public static final String EDA_MANAGER_DOWN = String.valueOf(9300);
	/**
	 * The reference lookup and the service lookup have separate keys, 9326 and 9327.
	 */
	public static final String NERV_EVENT_EMITTER_SERVICE_REFERENCE_NOT_FOUND = String.valueOf(9326);
	/**
	 * Takes no argument.
	 */
	public static final String NERV_EVENT_EMITTER_SERVICE_NOT_FOUND = String.valueOf(9327);
	/**
	 * MessageCreator counterpart of the EventEmitter reference row; takes no argument.
	 */
	public static final String NERV_MESSAGE_CREATOR_SERVICE_REFERENCE_NOT_FOUND = String.valueOf(9328);
	/**
	 * Takes no argument.
	 */
	public static final String NERV_MESSAGE_CREATOR_SERVICE_NOT_FOUND = String.valueOf(9329);
	/**
	 * Takes no argument; the namespace of the required root element is fixed in the text.
	 */
	public static final String EDA_ETD_ROOT_NODE = String.valueOf(9330);
	
	// CACHE
	public static final String CACHE_MISSING_PARAM_NAME = String.valueOf(9301);
	/**
	 * Slot {0} is the cache manager name.
	 */
	public static final String CACHE_CACHE_MANAGER_NOT_INITIALIZED = String.valueOf(9302);
	/**
	 * Slot {0} is the cache manager and {1} the cache, although the text names the cache first.
	 * For example, ("mgr", "c1") gives "Cache c1 for cache manager mgr not found."
	 */
	public static final String CACHE_CACHE_NOT_FOUND = String.valueOf(9303);
	/**
	 * Slot {0} is the input parameter and {1} the error text after "Error:".
	 */
	public static final String CACHE_INVALID_INPUT = String.valueOf(9304);
	/**
	 * Here the slots run the other way: {0} key, {1} cache, {2} cache manager. Passing the
	 * manager-first order of CACHE_CACHE_NOT_FOUND would put every name in the wrong place.
	 * CACHE_CANNOT_ACQUIRE_WRITE_LOCK uses the same order.
	 */
	public static final String CACHE_CANNOT_ACQUIRE_READ_LOCK = String.valueOf(9305);
	/**
	 * Write-lock counterpart of CACHE_CANNOT_ACQUIRE_READ_LOCK.
	 */
	public static final String CACHE_CANNOT_ACQUIRE_WRITE_LOCK = String.valueOf(9306);
	/**
	 * This uses the same {0} manager, {1} cache order as CACHE_CACHE_NOT_FOUND, and
	 * NO_WRITERS_FOUND shares it.
	 */
	public static final String NO_LOADERS_FOUND = String.valueOf(9307);
	/**
	 * Writer counterpart of NO_LOADERS_FOUND.
	 */
	public static final String NO_WRITERS_FOUND = String.valueOf(9308);
	/**
	 * Five slots, in this order: {0} lock type, {1} key, {2} cache, {3} cache manager, {4} error
	 * text.
	 */
	public static final String CACHE_CANNOT_RELEASE_LOCK = String.valueOf(9309);
	
	//SFTP
	public static final String SFTP_COMMAND_EXEC_FAIL = String.valueOf(9312);
	/**
	 * Slot {0} is the session.
	 */
	public static final String SFTP_INVALID_SESSION = String.valueOf(9313);
	/**
	 * Slot {0} is the session that expired.
	 */
	public static final String SFTP_SESSION_EXPIRED = String.valueOf(9314);
	/**
	 * By this text, only one command at a time may run on a session.
	 */
	public static final String SFTP_SESSION_IN_USE = String.valueOf(9315);
	/**
	 * Slot {0} is one string listing the missing values; the text itself provides no separator.
	 */
	public static final String SFTP_ALL_PARAM_MISSING = String.valueOf(9316);
	/**
	 * Slot {0} is the mode that was rejected.
	 */
	public static final String SFTP_INVALID_MODE = String.valueOf(9317);
	
	//OAUTH
	public static final String OAUTH_2_VALID_VALS = String.valueOf(9318);
	/**
	 * Five slots: {0} the parameter, {1} to {4} the allowed values, so ("mode", "a", "b", "c",
	 * "d") gives mode must be "a", "b", "c" or "d".
	 */
	public static final String OAUTH_4_VALID_VALS = String.valueOf(9319);
	/**
	 * Slot {0} is the parameter that was given and {1} the one that must accompany it.
	 */
	public static final String OAUTH_ONE_REQS_OTHER = String.valueOf(9320);
	/**
	 * Slot {0} is the parameter, {1} the value that triggers the rule, and {2} the parameter then
	 * required. OAUTH_ONE_VAL_REQS_2OTHERS adds {3} for a second required parameter.
	 */
	public static final String OAUTH_ONE_VAL_REQS_OTHER = String.valueOf(9321);
	/**
	 * Six slots; the text joins "{3}" to "{4}" with "or" and again "{4}" to "{5}".
	 */
	public static final String OAUTH_5_VALID_VALS = String.valueOf(9322);
	/**
	 * Four slots: {0} the parameter and {1} to {3} the allowed values.
	 */
	public static final String OAUTH_3_VALID_VALS = String.valueOf(9323);
	/**
	 * Four slots, so ("grant", "password", "user", "pass") gives If grant is "password", user and
	 * pass must be supplied.
	 */
	public static final String OAUTH_ONE_VAL_REQS_2OTHERS = String.valueOf(9324);
	
	//UM_MIGRATE
	public static final String RESPONSE_ONE_OF_THREE_REQD = String.valueOf(9333);
	/**
	 * By this text, packageNames and documentTypeNames may not both be given.
	 */
	public static final String UM_MIGRATE_PACKAGE_DOCTYPE = String.valueOf(9334);
	/**
	 * Slot {0} follows the colon with no space.
	 */
	public static final String UM_MIGRATE_PACKAGE_ARCHIVE_ERROR = String.valueOf(9335);
	/**
	 * Slot {0} is the lock status.
	 */
	public static final String UM_MIGRATE_UTIL_LOCK_ERROR = String.valueOf(9336);
	/**
	 * Slot {0} is the user holding the lock.
	 */
	public static final String UM_MIGRATE_UTIL_LOCK_OTHER = String.valueOf(9337);
	/**
	 * Slot {0} is the alias that could not be found; UM_MIGRATE_CONNECTION_ALIAS_NOT_UM covers one
	 * that exists but is not a UM alias.
	 */
	public static final String UM_MIGRATE_CONNECTION_ALIAS_NOT_FOUND = String.valueOf(9339);
	/**
	 * Slot {0} is the document type name.
	 */
	public static final String UM_MIGRATE_DOCTYPE_NOT_FOUND = String.valueOf(9340);
	/**
	 * Takes no argument; UM_MIGRATE_NODE_NOT_PUBLISHABLE_DOCTYPE covers a document type that is
	 * not publishable.
	 */
	public static final String UM_MIGRATE_NODE_NOT_DOCTYPE = String.valueOf(9341);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NODE_NOT_PUBLISHABLE_DOCTYPE = String.valueOf(9342);
	/**
	 * Takes no argument, unlike COMPAT_UTIL_PACKAGE_NOT_FOUND, which names the package.
	 */
	public static final String UM_MIGRATE_PACKAGE_NOT_FOUND = String.valueOf(9343);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_PACKAGE_DISABLED = String.valueOf(9344);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_PKG_OR_SYSTEM_PKG = String.valueOf(9345);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_CHANGE = String.valueOf(9346);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_PACKAGE_NO_PDTS_FOUND = String.valueOf(9347);
	/**
	 * Takes no argument; the name serviceName is quoted with escaped double quotes.
	 */
	public static final String BATCH_SERVICE_NAME_MISSING = String.valueOf(9348);
	public static final String BATCH_SERVICE_RESULTSETKEY_MISSING = String.valueOf(9350);
	/**
	 * Slot {0} is the pipeline key name.
	 */
	public static final String BATCH_SERVICE_RESULTSET_MISSING = String.valueOf(9351);
	/**
	 * Takes no argument.
	 */
	public static final String BATCH_SERVICE_INTERNAL_ARG_MISSING = String.valueOf(9352);
	/**
	 * By its text, 0 is rejected as well as negative values.
	 */
	public static final String BATCH_SERVICE_TIMETOLIVE_ERROR = String.valueOf(9353);
	/**
	 * By its text, 0 is rejected as well as negative values, as for timeToLive.
	 */
	public static final String BATCH_SERVICE_BATCHSIZE_ERROR = String.valueOf(9354);
	/**
	 * Takes no argument.
	 */
	public static final String BATCH_SERVICE_REQUEST_EXPIRED = String.valueOf(9355);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_CONNECTION_NOT_UM = String.valueOf(9356);
	/**
	 * Numbered 9361, after the 9357 to 9360 block used by the EventSubscriptionManager rows.
	 */
	public static final String UM_MIGRATE_CONNECTION_ALIAS_NOT_UM = String.valueOf(9361);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_FILTERS = String.valueOf(9362);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_CONTAINS_PROVIDER_FILTER = String.valueOf(9363);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_BROKER_TRANSORT_FACTORY = String.valueOf(9365);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_BROKER_TRANSORT = String.valueOf(9366);
	/**
	 * Takes no argument.
	 */
	public static final String UM_MIGRATE_NO_BROKER_ADMIN_CLIENT = String.valueOf(9367);
	/**
	 * Slot {0} is the original filter and {1} the converted one.
	 */
	public static final String UM_MIGRATE_CONVERTED = String.valueOf(9368);
	/**
	 * Slot {0} is the part of the filter that was dropped.
	 */
	public static final String UM_MIGRATE_PARTIAL_WARNING = String.valueOf(9369);
	
	//EventSubscriptionManager
	public static final String NERV_EVENTCONSUMER_SERVICE_REFERENCE_NOT_FOUND = String.valueOf(9357);
	/**
	 * Takes no argument.
	 */
	public static final String NERV_EVENTCONSUMER_SERVICE_NOT_FOUND = String.valueOf(9358);
	/**
	 * Same text as NERV_SUBSCRIBE_MISSING_SERVICE_PARAM; only slot {0} tells them apart.
	 */
	public static final String NERV_SUBSCRIBE_MISSING_EVENT_PARAM = String.valueOf(9359);
	/**
	 * Slot {0} is the parameter name.
	 */
	public static final String NERV_SUBSCRIBE_MISSING_SERVICE_PARAM = String.valueOf(9360);
	
	//pub.event:send
	public static final String ER_SEND_MISSING_EVENT_PARAM = String.valueOf(9370);
	
	/**
	 * Takes no argument.
	 */
	public static final String XMLDATA_NODE_NOT_DOM = String.valueOf(9371);
	/**
	 * Takes no argument.
	 */
	public static final String XMLDATA_RECORD_NOT_XMLDATA = String.valueOf(9372);
	/**
	 * Takes no argument.
	 */
	public static final String XMLDATA_INPUT_NOT_XMLDATA = String.valueOf(9373);

	/**
	 * The value is a fixed one-letter string, the same whichever key is looked up.
	 */
	public String getProdComponent() {
		return "S";
	}

	/**
	 * The value is a fixed int, given in hex, and is shared by every key in this bundle; changing
	 * it affects all rows at once.
	 */
	public int getFacility() {
		return 0x56;
	}

	/**
	 * This hands out the shared static array rather than a copy. A caller that altered a row would
	 * change the text seen by every later lookup, so treat the result as read-only.
	 */
	public Object[][] getContents() {
		return contents;
	}

	/**
	 * Each inner pair is {key, message}, and the key is carried in the pair itself. Rows therefore
	 * need not follow the order of the constants above. Placeholders such as {0} and {1} are
	 * numbered argument slots in java.text.MessageFormat style. Slot order differs from row to
	 * row, so a caller must fill each message according to its own slots.
	 */
	static final Object[][] contents = { { BYTE_ARRAY_NEEDED, "bytes must be byte[]" },

			{ ITEM_B, "base string B" },

			{ ITEM_C, "base string C" },

			{ URL_IS_NULL, "URL is null" },

			{ URL_WRONG_BEGINNING, "URL must begin with \"http:\" or \"https:\"" },

			{ HTTP_METHOD_NULL, "HTTP method is null" },

			{ CLIENT_HTTP_EXP1,
					"only use one of: data.stream, data.bytes or data.mimeStream on a POST" },

			{ CLIENT_HTTP_EXP2,
					"do not use: data.stream, data.bytes or data.mimeStream on a GET" },

			{ CLIENT_HTTP_INPUT_PARAM_REQ, "{0}: input parameter required" },

			{ CLIENT_INVALID_HEADER, "Invalid header {0}" },

			{ CLIENT_SMTP_INVALID_TO_FIELD, "Invalid TO field: {0}" },

			{ CLIENT_SMTP_INVALID_CC_FIELD, "Invalid CC field: {0}" },

			{ CLIENT_SMTP_INVALID_BCC_FIELD, "Invalid BCC field: {0}" },

			{ CLIENT_SMTP_INVALID_FILES,
					"files must be of type Values[]" },

			{ CLIENT_SMTP_NO_FILE_CONTENT,
					"No filename nor content included in the attachment!" },

			{ CLIENT_SMTP_INVALID_MIMESTREAM, "mimeStream must be an InputStream" },
			
			{ CLIENT_LDAP_NO_CREDENTIALS, "No LDAP credentials provided" },
			
			{ CLIENT_LDAP_MISSING_INPUT, "{0} is a required input" },
			{ CLIENT_LDAP_NOTIF_EXISTS, "Notification for {0} is already registered"},
			{ CLIENT_LDAP_NO_NOTIF, "Notification for {0} does not exist"},
			
			{ CLIENT_INVALID_PRIVATE_KEY, "Invalid private key provided"},
			{ CLIENT_INVALID_CERT_CHAIN, "Invalid certificate chain provided"},
			{ CLIENT_INVALID_PARTNER_CERT, "Invalid partner certificate provided"},
			{ CLIENT_HTTP_KERBEROS_SVCPRINCIPAL_REQ, "The servicePrincipal input parameter is required if a jaasContext is specified."},
			{ CLIENT_HTTP_KERBEROS_PRINCIPALPASSWORD_REQ, "A value is not supplied for the Kerberos clientPassword input parameter. The Keberos clientPassword must be specified if the Kerberos clientPrincipal is supplied."},
			
			{ INVALID_HTTP_METHOD, "invalid HTTP method: {0}" },

			{ DATE_PATTERN_REQUIRED, "'pattern' is a required input" },

			{ NO_FILENAME_SUPPLIED, "No filename supplied" },

			{ FILE_DOESNOT_EXIST, "{0} does not exist" },

			{ FILE_CANNOT_BE_READ, "{0} cannot be read" },

			{ FILE_IS_DIR, "{0} is a directory" },

			{ MISSING_PARAM_NAME,
					"Missing required parameter: '$name'" },

			{ MISSING_PARAM_FILENAME,
					"Missing required parameter: 'fileName'" },

			{ SAVE_PIPELINE_NAME_NOT_EXIST,
					"Saved pipeline {0} does not exist" },

			{ MISSING_PARAM_RESPONSE,
					"Missing required parameter: 'response'" },

			{ INVOKESTATE_NOT_AVAIL, "InvokeState not available" },

			{ INVOKED_OUTOF_FLOW,
					"getLastError invoked outside of a Flow" },

			{ LIST_PARAM_KEY_REQUIRED, "parameter 'key' is required when fromList is not null" },

			{ MIME_CREATE_MIME_DATA, "input must be an InputStream" },

			{ MIME_INDEX_NOT_INTEGER,
					"index must be a non-negative integer" },

			{ MIME_MISSING_MIMEMSG, "{0} input parameter required" },

			{ MIME_MISSING_CONTENT_INPUT, "content input parameter required" },
			
			{ MIME_CONTENT_NOT_EMPTY, "Message content is not empty" },
			
			{ MIME_CANNOT_CONVERT_HEADER, "Not able to convert headerLines to byte array" },
			
			{ MIME_MISSING_HEADER, "Missing required parameter: 'headerLines'" },
			
			{ MIME_HEADER_NOT_IDATA, "Invalid input. 'headerLines' must be an instance of IData" },
			
			{ MIME_MISSING_BODY, "Missing required parameter: 'body'" },
			
			{ MIME_BYTES_NOT_BYTE_ARRAY, "Invalid input. 'bytes' must be an instance of byte array" },
			
			{ MIME_BYTES_NOT_INPUTSTREAM,
					"Invalid input. 'stream' must be an instance of InputStream" },
			
			{ MIME_BODY_NOT_IDATA, "Invalid input. 'body' must be an instance of IData" },
			
			{ MIME_ERROR_READING_INPUTSTREAM, "Error reading inputstream: 'stream'" },
			
			{ MIME_BOTH_BYTES_STREAM_NOT_NULL, "Both 'bytes' and 'stream' cannot be absent" },
			
			{ RECORD_MISSING_XMLVALUES, "Missing required value: {xmlvalues}" },
			
			{ RECORD_MISSING_RECORD, "Missing required value: {record}" },
			
			{ DOCUMENT_MISSING_DOCUMENT, "Missing required value: {document}" },

			{ DOCUMENT_MISSING_DOCUMENTLIST_NAME, "Missing one or more required values: {documentList,name}" },
			
			{ RECORD_MISSING_RECORDLIST_NAME, "Missing one or more required values: {recordList,name}" },
			
			{ SMIME_INVALID_CERT_INPUT, "Invalid certificate input" },
			
			{ SMIME_CERT_NOT_RECOGNIZABLE, "Certificate not in recognizable format" },
			
			{ SMIME_CERT_ATIDX_NOT_RECOG, "Certificate at index {0} not in recognizable format" },
			
			{ SMIME_INVALID_CERT_ATIDX, "Invalid certificate input at index {0}" },
			
			{ SMIME_CANNOT_CREATE_SMIMEOBJ, "Could not create certs only SMIME object {0}"},
			
			{ SMIME_INVALID_INPUTSTREAM, "Not a valid InputStream" },
			
			{ SMIME_INPUTDATA_NOT_RECOG, "InputData not in recognizable format" },
			
			{ SMIME_INVALID_RECIP_CERT, "Invalid recipient certificates information" },
			
			{ SMIME_INVALID_RECIP_CERT_ATIDX_NOTRECOG, "Recipient certificate at index {0} not in recognizable format" },
			
			{ SMIME_INVALID_RECIP_CERT_ATIDX, "Invalid recipient certificate input at index {0}" },
			
			{ SMIME_INCORRECT_KEYLENGTH, "Incorrect keylength specified: {0}" },
			
			{ SMIME_UNSUPPORTED_ALGTHM, "Unsupported encryption algorithm specified: {0}" },
			
			{ SMIME_COULD_NOT_CREATE_SMIME_ENVOBJ, "Could not create SMIME Enveloped object {0}" },
			
			{ SMIME_INVALID_PRIVKEY_INFO, "Invalid private key information" },
			
			{ SMIME_INVALID_CERT_INFO, "Invalid certificates information" },
			
			{ SMIME_INVALID_SIGNER_CERT, "Invalid signer certificate file information" },
			
			{ SMIME_CERT_FILE_NOT_RECOG,
					"Certificate file not in any recognizable format" },
			
			{ SMIME_NOT_CREATE_SIGNED_OBJ, "Could not create signed SMIME object {0}" },
			
			{ SMIME_COULD_NOT_RETR_CONTENT, "Could not retrieve content from input" },
			
			{ SMIME_ENCRYPTED_CONTENT_NOT_RECOG, "Encrypted Content not in recognizable format" },
			
			{ SMIME_RECIP_CERT_NOT_RECOG,
					"Recipient certificate not in any recognizable format" },
			
			{ SMIME_CERT_CANNOT_DECRYPT, "Supplied certificate cannot decrypt content" },
			
			{ SMIME_NOT_VALID_PRIVKEY, "Not a valid privateKey" },
			
			{ SMIME_UNABLE_DECRYPT_SYMKEY, "Unable to decrypt symmetric key" },
			
			{ SMIME_CERTS_ONLYDATA_NOTRECOG, "Certs-Only data not in recognizable format" },
			
			{ SMIME_SIGNED_CONTENT_NOTRECOG, "Signed Content not in recognizable format" },
			
			{ SMIME_KEY_ENTRY_NULL, "No PrivateKey entry found for key alias {0}." },
			
			{ HSM_KEYSTORE_NOT_SUPPORTED, "HSM based Keystore is not supported" },
			
			{ STRING_MISSING_STRING, "Missing required value: string" },
			
			{ STRING_BYTES_MUST_BYTES, "bytes must be type byte[]" },
			
			{ SYNC_EXCLU_WAIT, "already in exclusive wait" },
			
			{ SYNC_CANNOT_OBTAIN_WAIT, "cannot obtain exclusive wait" },
			
			{ SYNC_WAIT_TIMEOUT, "wait timed out" },
			
			{ TABLE_NO_STRINGTABLE_DATA, "No string table data supplied" },
			
			{ TABLE_NO_COLUMN_NAME, "No column names supplied" },
			
			{ TABLE_WRONG_COLUMN_NAME,
					"{0} \r\nMaybe the wrong number of column names" },
			
			{ TABLE_NO_ROW_DATA, "No row data supplied" },
			
			{ TABLE_DEPRECATED_SVC, "Deprecated Service: table to documentList conversion is now automatic." },
			
			{ TABLE_NO_TABLE, "No table supplied" },
			
			{ UNIVERSALNAME_MISSING_PARAMETER, "A required parameter {0} was not supplied" },
			
			{ UNIVERSALNAME_PARAMETER_TYPE, "Parameter {0} is the wrong data type" },
			
			{ UNIVERSALNAME_QNAME_NOT_FOUND, "The Universal Name {0} is unknown" },
			
			{ UNIVERSALNAME_ALREADY_DEFINED, "The Universal Name {0} is already defined for {1} in the registry" },
			
			{ UNIVERSALNAME_DEFINED_IN_NS, "The Universal Name {0} is already defined as a Service" },
			
			{ UNIVERSALNAME_NOT_VALID, "The Universal Name {0} is not a valid QName" },
			
			{ UTIL_CANNOT_PROCESS_NULL, "Cannot process null input" },
			
			{ UTIL_INPUT_NOT_BYTE_ARRAY, "Input not a byte array" },
			
			{ UTIL_INPUT_INCORRECT_FORMAT,
					"Input in incorrect format, certificate cannot be loaded" },
			
			{ UTIL_INPUT_NOT_INPUT_STREAM, "Input to {0} must be an inputstream." },
			
			{ UTIL_INPUT_NOT_BYTE_OR_STREAM, "Input must be a byte array or an inputstream." },
			
			{ UTIL_NO_ALG_SPECIFIED, "No algorithm has been specified" },
			
			{ UTIL_UNSUPPORT_ALG_SPECIFIED,
					"Unsupported algorithm specified" },
			
			{ PKCS7_NO_KEYS,
					"No keys provided to sign the provided data" },
			
			{ PKCS7_DATA_INCORRECT_FORMAT,
					"Data to sign not in the expected format (byte[])" },
			
			{ PKCS7_ERROR_PROCESS_SIGNERINFO,
					"An error occurred processing the signer information for {0}, {1}" },
			
			{ PKCS7_ERROR_CREATE_SIGNATURE,
					"An error occurred creating the signature for the data: {0}" },
			
			{ PKCS7_NO_SIGNATURE, "No signature provided to verify" },
			
			{ PKCS7_NO_DATA_TO_VERIFY,
					"No data provided to verify detached signature" },
			
			{ PKCS7_ERROR_RECONSTRUCT_SIG,
					"An error occurred attempting to reconstruct the signature: {0}" },
			
			{ PKCS7_NOT_PKCS7_DATA,
					"Signature provided is not PKCS#7 SignedData" },
			
			{ PKCS7_INVALID_DATA_BUILD_CHAIN,
					"Invalid data encountered when building the certificate chain, either an instance of a certificate or a byte[] expected" },
			
			{ PKCS7_INVALID_DATA_FOR_CERT_ENTRY,
					"Invalid data provided for certificate entry {0}, expecting a byte[]" },
			
			{ PKCS7_CANNOT_RETRIEVE_CONTENT, "Could not retrieve raw data from implicitly signed message" },
			
			{ PKCS7_INVALID_CERT_FORMAT, "Invalid Certificate format." },
			
			{ WEB_PARAM_MISSING, "Parameter {0} is missing" },
			
			{ WEB_PARAM_INCORRECT_TYPE,
					"Parameter {0} is of incorrect type" },
			
			{ WEB_PARSEXMLDATA_MISSING,
					"Parameters {0}, '$filestream' and '$filedata' are all missing.  One of these must not be null." },
			
			{ WEB_HTTP_ERROR_WITH_STATUS, "Http Error:  {0} - {1}" },
			
			{ WEB_HTTP_ERROR, "Http Error:  {0}" },
			
			{ LDAP_NO_URL_SPECIFIED, "No LDAP URL specified" },
			
			{ LDAP_NO_CONNECTION_KEY, "No connection key provided" },
			
			{ LDAP_BAD_CONNECTION_KEY, "Bad connection key: {0}" },
			
			{ LDAP_NO_LOOKUP_NAME, "No lookup name provided" },
			
			{ LDAP_NO_SEARCH_FILTER, "No search filter provided" },
			
			{ LDAP_NO_TARGET_NAME, "No target name provided" },
			
			{ LDAP_NO_MODIFICATIONS, "No modifications specified" },
			
			{ LDAP_NO_OBJECTCLASS, "No objectclass provided" },
			
			{ LDAP_NO_SCHEMA_INFO, "No schema information available" },
			
			{ REP_MISSING_PKGNAME,
					"Required parameter 'packageName' is missing" },
			
			{ REP_MISSING_PUBLISHER,
					"Required parameter 'publisher' is missing" },
			
			{ REP_MISSING_FILTER,
					"The 'fileList' or 'fileNamePattern' parameter is required" },
			
			{ REP_MISSING_PACKAGE,
					"Required parameter 'package' is missing" },
			
			{ REP_RELEASE_EXISTS,
					"Package ''{0}'' has already been released, select a different name instead" },
			
			{ REP_INVALID_PKGNAME,
					"Invalid or non-existing package name ''{0}'' provided" },
			
			{ PKGS_MISSING_PACKAGE, 
					"Required parameter 'package' is missing" },
			
			{ PKGS_MISSING_PACKAGE_FILE, 
					"Required parameter 'packageFile' is missing" },
			
			{ PKGS_NOT_ALLOWED_ACT_WMROOT,
					"Not allowed to activate package ''{0}''" },
			
			{ PKGS_NOT_ALLOWED_INS_WMROOT, 
					"The target name specified by {0} is {1}, not allowed to install package or patch to {1}" },
			
			{ PKGS_NOT_ALLOWED_ENABLE_WMROOT, 
					"Not allowed to enable package ''{0}''" },
			
			{ PKGS_NOT_ALLOWED_DISABLE_WMROOT,
					"Not allowed to disable package ''{0}''" },
			
			{ PKGS_NOT_ALLOWED_RECOVER_WMROOT,
					"Not allowed to recover package ''{0}''" },
			
			{ PKGS_NOT_ALLOWED_RELOAD_WMROOT,
					"Not allowed to reload package ''{0}''" },
			
			{ PKGS_WRONG_PACKAGE_FILE, 
					"Package file ''{0}'' does not exist in Inbound directory" },
			
			{ PKGS_IO_EXCEPTION, 
					"Exception occurred while checking target package name" },
			
			{ PKGS_INVALID_PKGNAME,
					"Invalid or non-existing package name ''{0}'' provided" },
			
			{ PKGS_NOT_EXIST_IN_SALVAGE,
					"Unknown package name ''{0}'' provided" },
			
			{ PKGS_ALREADY_ACTIVE,
					"Package ''{0}'' is already active" },
			
			{ PKGS_ALREADY_ENABLED,
					"Package ''{0}'' is already enabled" },
			
			{ PKGS_ALREADY_DISABLED,
					"Package ''{0}'' is already disabled" },

			{ SCHEDU_NO_SVC, "No service specified" },
			
			{ SCHEDU_NO_TASKID, "No taskID specified" },
			
			{ SCHEDU_INVALID_TASKID, "Invalid taskID specified" },
			
			{ SCHEDU_NO_SUCH_USER, "No such user present : {0}" },
			
			{ SCHEDU_NO_TIME, "No time specified" },
			
			{ SCHEDU_NO_DATE, "No date specified" },
			
			{ SCHEDU_NO_INTERVAL, "No interval specified" },
			
			{ SCHEDU_NOT_ONETIME_TASK,
					"Task being updated is not a one-time task" },
			
			{ SCHEDU_NOT_REPEATING_TASK,
					"Task being updated is not a repeating task" },
			
			{ SCHEDU_NOT_COMPLEX_TASK,
					"Task being updated is not a complex task" },
			
			{ SECURITY_INPUT_NOT_NULL, "Inputs cannot be null" },
			
			{ SECURITY_FILE_NOT_FOUND,
					"Certificate file not found: {0}" },
			
			{ SECURITY_FILE_NOTRECOG_FORMAT,
					"Certificate file {0} not in any recognizable format" },
			
			{ SECURITY_ERROR_READ_FILE,
					"IO Exception encountered while reading file: {0}" },
			
			{ SECURITY_INPUT_PRIV_KEY_NOTBYTES,
					"Private key data must be in a byte array (byte[])." },
			
			{ SECURITY_INPUT_CERTS_NOTBYTES,
					"Certificate chain data must be an array of byte array (byte[][])." },
			
			{ SECURITY_CERT_NOTRECOG_FORMAT,
					"Certificate at position {0} in array is not in any recognizable format" },
			
			{ STORAGE_INVALID_STORE_NAME, "Invalid datastore name" },
			
			{ STORAGE_INVALID_LOCK_MODE,
					"lockMode must be \"{0}\" or \"{1}\". Supplied value was {2}." },
			
			{ STORAGE_EMPTY_UNLOCK_KEY,
					"key of entry to unlock can not be null" },
			
			{ STORAGE_EMPTY_ADD_KEY, "key of value to add can not be null" },
			
			{ STORAGE_EMPTY_PUT_KEY,
					"key of entry to insert or update can not be null" },
			
			{ STORAGE_EMPTY_GET_KEY, "key of entry to get can not be null" },
			
			{ STORAGE_EMPTY_REMOVE_KEY,
					"key of entry to remove can not be null" },
			
			{ STORAGE_EMPTY_PUT_VALUE, "value to insert or update can not be null" },
			
			{ STORAGE_NOLOCK_GET_KEY, "Cannot obtain entry lock for key" },
			
			{ STORAGE_INVALID_LOCK_TARGET, "Invalid lock target" },
			
			{ GD_MISSING_TID,
					"Missing required parameter: tid" },
			
			{ GD_MISSING_ALIAS,
					"Missing required parameter: alias" },
			
			{ GD_MISSING_SVC,
					"Missing required parameter: service" },
			
			{ IO_MISSING_BYTES,
					"bytes is a required field" },
			
			{ IO_MISSING_STREAM,
					"stream is a required field" },
			
			{ PUBLISH_REQUIRED_PARAM_TYPE_IDATA,
					"Invalid input. ''{0}'' is a required parameter of type IData" },
			
			{ PUBLISH_REQUIRED_PARAM_TYPE_STRING,
					"Invalid input. ''{0}'' is a required parameter of type String" },
			
			{ PUBLISH_PARAM_TYPE_STRING,
					"Invalid input. ''{0}'' must be of type String" },
			
			{ PUBLISH_PARAM_TYPE_POSITIVE_INT,
					"Invalid input. ''{0}'' must be a positive integer" },
			
			{ PUBLISH_PARAM_TYPE_BOOLEAN,
					"Invalid input. ''{0}'' must be true or false" },
			
			{ REVINVOKE_MISSING_REVPROXY_ALIAS, "Alias for Enterprise Gateway Proxy not specified" },
			
			{ REVINVOKE_MISSING_REVPROXY_NOCONN, "No of Connections to Enterprise Gateway Proxy not specified" },
			
			{ REVINVOKE_MISSING_THRESHOLD, "New threshold for outstanding Requests not specified" },
			
			{ REVINVOKE_MISSING_CONID, "Connection ID not specifie" },
			
			{ REVINVOKE_MISSING_LISTENER_TYPE, "Listener Type not specified" },
			
			{ MATH2_REQUIRED_PARAM_NUM, "Missing required parameter: {0}" },
			
			{ MATH2_PARAM_NUM_NOT_NUMBER, "Invalid value for parameter: {0}.  {0} is not a recognized numeric type" },
			
			{ DATE2_REQUIRED_PARAM_PATTERN, "Missing required parameter: pattern" },
			
			{ REP_MISSING_RELEASE_VERSION, "Missing required parameter: version" },
			
			{ REP_MISSING_JVM_VERSION, "Missing required parameter: JVMversion" },
			
			{ REP_MISSING_TARGET_VERSION, "Missing required parameter: targetPkgVersion" },
			
			{ INVALID_LOCALE, "Invalid Locale: {0}" },
			
			{ INVALID_DT_PATTERN_OR_INPUT, "Invalid date pattern or input" },
			
			{ MISSING_PARAMETER_SERVERHOST, "Missing Parameter 'serverhost'" },
			
			{ MISSING_PARAMETER_USER_NAME, "Missing Parameter 'username'" },
			
			{ MISSING_PARAMETER_PASSWORD, "Missing Parameter 'password'" },
			
			{ FTP_MISSING_FTP_SESSION_KEY, "FTP session key not specified" },
			
			{ FTP_NOT_LOGGED_IN, "Not logged in!" },
			
			{ FTP_MISSING_PARAMETER_STRING, "Missing Parameter 'string'" },
			
			{ FTP_MISSING_PARAMETER, "Missing Parameter: {0}" },
			
			{ FTP_INVALID_TRANSFER_MODE, "Invalid transfer mode" },
			
			{ FTP_MISSING_CONTENT_OR_FILENAME, "Missing content or filename" },
			
			{ FTP_INVALID_DIR, "{0} is not a valid directory!" },
			
			{ FTP_BAD_LARGEFILETHRESHOLD, "Not a valid long number" },
			
			{ FTP_ENC_NOT_MATCH, "User specified encoding ''{0}'' does not match content encoding received from remote server." },
			
			{ IO_VAR_REQD, "''{0}'' is required." },
			
			{ IO_VAR_OPT_GE_ZERO, "If ''{0}'' is supplied, it must be zero (0) or greater." },
			
			{ IO_OFFSET_TOO_BIG, "''offset'' + ''length'' cannot exceed the size of ''{0}''." },
			
			{ IO_NO_MARK_SUPPORT, "The mark method is not supported by the supplied InputStream." },
			
			{ IO_NO_RESET_SUPPORT, "The reset method is not supported by the supplied InputStream." },
			
			{ IO_VAR_GT_ZERO, "''{0}'' must be greater than zero (0)." },
			
			{ OPE_INTERNAL_ACCESS_DENIED, "Access to internal passwords denied" },
			{ OPE_PASSWORD_REQUIRED, "Password input is required" },
			{ OPE_SEC_PASSWORD_REQUIRED, "Password input must be WmSecureString" },
			{ OPE_OLD_PASSWORD_REQUIRED, "Old password input is required" },
			{ OPE_NEW_PASSWORD_REQUIRED, "New password input is required" },
			{ OPE_INVALID_PASSWORD, "Password must be of type WmSecureString" },
			{ OPE_KEY_ALREADY_EXISTS, "Password for key already exists" },
			{ OPE_KEY_DOES_NOT_EXIST, "Password for key does not exist. Must add password as new entry " },
			{ OPE_KEY_IS_NULL, "Key cannot be null" },
			{ OPE_KEY_IS_EMPTY,	"Key cannot be empty" },
			{ OPE_UTIL_SECURE_STRING_NULL, "secureString input required" },
			{ OPE_UTIL_INVALID_INPUT, "Must input string, bytes, or chars" },
			
			{ XML_NOT_PROVIDED, "XML needs to be provided." },
			{ NODE_SELECTOR_EMPTY, "A set of values for nodeSelectors must be provided." },
			{ NO_RECIPIENT, "Either a recipientID or a recipientCert must be provided." },
			{ XML_PARSE_EXC, "The XML could not be parsed." },
			{ XPATH_CONTXT_FAILURE, "Unable to set up the XPath context." },
			{ IMPROPER_KEY_INFO, "The keystore or key alias information is incorrect." },
			{ BASE_URI_EMPTY_WHEN_ENVLPING, "A value for baseURI must be provided for an enveloping signature." },
			{ URI_PROVIDES_NO_CTNT, "The reference URI did not provide any content to sign." },
			{ SIGNATURE_SEL_EMPTY, "The signatureSelector parameter must contain a value."},
			{ INVALID_SIGNATURE_NODE_SELCTOR_XPATH, "Unable to find the node corresponding to the provided signature node selector xpath {0}."},
			{ ENCRYPT_CERT_NOT_FOUND, "Unable to find the encryption certificate for recipient {0}."},
			{ UNABLE_TO_RESOLVE_CERT_FOR_SIGNATURE_VERIFICATION, "Unable to resolve the certificate to verify the signature."},
			{ SIGNATURE_NOT_FOUND, "The signature could not be found."},
			{ INVALID_SCHEMA_LOC_PROVIDED, "An invalid schema location pair was provided"},
			{ IMPROPER_URI_AND_XMLOBJECTID, "The uri provided must be #{0} as [#idXmlObject] for an enveloping signature."},
			
			{ PARAM_IS_MISSING, "Missing Parameter: {0}"},
			{ INVALID_PARAM_TYPE, "Parameter [{0}] is not of type: [{1}]"},
			{ COLUMN_IS_MISSING, "Column [{0}] is missing for the parameter: [{1}]"},
			{ KEY_DOES_NOT_EXIST, "key[{0}] does not exist in the pipeline"},
			{ VALUE_NOT_A_NUMBER, "[{0}] could not be converted to a number"},
			{ VALUE_NOT_A_DATE, "[{0}] could not be converted to a date"},
			{ INVALID_DATE_PATTERN, "Invalid date pattern[{0}] specified."},
			
			{ FILE_DOES_NOT_EXISTS, "File [{0}] does not exist" },
			{ FILE_IS_A_DIRECTORY, "File [{0}] exists, but is a directory"},
			{ DIR_CANNOT_CREATED, "Directory [{0}] cannot be created"},
			{ FILE_READONLY, "File [{0}] exists, but is read-only"},
			{ DIRECTORY_DOES_NOT_EXIST, "Directory [{0}] does not exist" },
			{ NOT_A_DIRECTORY, "[{0}] is not a directory" },
			{ FAILED_TO_DELETE, "Failed to delete original file [{0}] after copying the [{1}]" },
			{ FILE_ACCESS_DENIED, "Specified path [{0}] is not on the [{1}] allowed list in the fileAccessControl configuration file" },
			{ FAILED_TO_LOAD_PROPS, "Error reading properties file: [{0}]"},
			{ NOT_SERIALIZABLE, "originalObject parameter does not implement java.io.Serializable interface" },
			{ FILE_ALREADY_EXISTS, "File [{0}] already exists"},
			
			{ PARAM_NUMLIST_INDEX_IS_NULL, "PARAM_NUMLIST[{0}] is null"},
			{ PARAM_NUMLIST_CONVERSION_FAILED, "PARAM_NUMLIST [{0}]: [{1}] could not be parsed"},
			{ PARAM_IS_NULL, "{0} is null"},
			{ INDEX_NOT_IN_RANGE, "Invalid index[{0}]. Value should be between {1} and {2}"},
			{ EMPTY_PARAM, "{0} cannot be empty"},
			
			{ INVALID_HOLIDAY_DATE_PATTERN, "Invalid holiday date pattern [{0}] specified in the holidays.cnf file" },
			{ INVALID_HOLIDAY_DATE, "Could not parse the holiday date [{0}] specified in the holidays.cnf file using the pattern [{1}]" },
			{ INVALID_WEEKEND, "Invalid weekend [{0}]. Valid value should be one of the following: 'sunday', 'monday', 'tuesday', 'wednesday', 'thursday', 'friday', 'saturday'" },
			{ NOT_AN_ARRAY, "'itemList' parameter should be an array" },
			{ OSCOMMAND_ACCESS_DENIED, "Specified command [{0}] is not on the allowedOSCommands list in the OSCommands.cnf file" },
			{ WORKING_DIR_DOESNOT_EXIST, "[{0}] may not exist or it may not be a directory" },
			{ WORKING_DIR_ACCESS_DENIED, "Specified working directory [{0}] is not on the 'allowedWorkingDirectories' list in the OSCommands.cnf file" },
			
			{ HANDLER_FOLDER_NON_EMPTY, "Folder{0} is not empty" },
			{ HANDLER_INVALID_FOLDER_NAME, "Invalid folder name {0}. Error : {1}" },
			{ HANDLER_INVALID_GENERATE_FLAGS, "At least one of the parameters, \"generateHeaderDocumentTypes\", \"generateBodyDocumentTypes\" or \"generateFaultDocumentTypes\", must be set to true." },
			{ RESPONSE_HDRFLD_NOT_ALLOWED, "Applications cannot set the \"{0}\" field in the HTTP response header." },
			{ RESPONSE_ONE_OF_TWO_REQD, "Either \"{0}\" or \"{1}\" must be supplied" },
			{ RESPONSE_CODE_NOT_ALLOWED, "Applications cannot use an HTTP Status-Code of {0}" },
			{RESPONSE_HDRFLD_NOT_JAVA_IDENTIFIER, "Invalid JMS property name \"{0}\"; property name must contain only Java identifier part characters." },
			{RESPONSE_HDRFLD_RESERVED_WORD, "Invalid JMS property name \"{0}\"; reserved word." },
			{RESPONSE_HDRFLD_NOT_ALLOWED_4JMS, "Applications cannot set the \"{0}\" field in the JMS response header." },
			
			{ COMPAT_UTIL_ALL_AND_SPECIFIC, "If convertAllPackages is set to true, packageNames cannot be specified." },
			{ COMPAT_UTIL_ALL_FALSE_NO_SPECIFIC, "If convertAllPackages is set to false, packageNames must be specified." },
			{ COMPAT_UTIL_PACKAGE_DISABLED, "Package {0} not enabled." },
			{ COMPAT_UTIL_PACKAGE_NOT_FOUND, "Package {0} not found." },
			{ COMPAT_UTIL_LOCK_ERROR, "Unable to lock Web service descriptor for editing." },
			{ COMPAT_UTIL_LOCK_OTHER, "Web service descriptor is locked by another user." },
			
			{ EDA_MANAGER_DOWN, "The pub.event.eda:send service failed because the EDA Manager failed to initialize due to the following error: {0}." },
			{ EDA_ETD_ROOT_NODE, "Parameter xmldata must be XML with a root node element named \"Event {http://namespaces.zallador.com/EDA/Event}\"." },
			{ NERV_EVENT_EMITTER_SERVICE_REFERENCE_NOT_FOUND, 
				"Unable to find the OSGi service reference for EventEmitter. Make sure the NERV bundles that provides the OSGI service exist in the installation profile for IS." }, 
			{ NERV_EVENT_EMITTER_SERVICE_NOT_FOUND, 
				"Unable to find the OSGi service EventEmitter. Make sure the NERV bundles that provides the OSGI service exist in the installation profile for IS." },
			{ NERV_MESSAGE_CREATOR_SERVICE_REFERENCE_NOT_FOUND, 
				"Unable to find the OSGi service reference for MessageCreator. Make sure the NERV bundles that provides the OSGI service exist in the installation profile for IS." }, 
			{ NERV_MESSAGE_CREATOR_SERVICE_NOT_FOUND, 
				"Unable to find the OSGi service MessageCreator. Make sure the NERV bundles that provides the OSGI service exist in the installation profile for IS." },
			
			{ NERV_EVENTCONSUMER_SERVICE_REFERENCE_NOT_FOUND,
					"Unable to find the OSGi service reference for EventConsumer. Make sure the NERV bundles that provide the OSGi service exist in the installation profile for Integration Server."},
			{ NERV_EVENTCONSUMER_SERVICE_NOT_FOUND, 
					"Unable to find the OSGi service EventConsumer. Make sure the NERV bundles that provide the OSGi service exist in the installation profile for Integration Server." },
			{ NERV_SUBSCRIBE_MISSING_EVENT_PARAM, "Missing required parameter: {0}" },
			{ NERV_SUBSCRIBE_MISSING_SERVICE_PARAM, "Missing required parameter: {0}" },	
			
			{ ER_SEND_MISSING_EVENT_PARAM, "Missing required parameter: {0}" },	
			
			{ CACHE_MISSING_PARAM_NAME, "Missing required parameter: {0}" },
			{ CACHE_CACHE_MANAGER_NOT_INITIALIZED, "Cache manager {0} is not loaded or initialized." },
			{ CACHE_CACHE_NOT_FOUND, "Cache {1} for cache manager {0} not found." },
			{ CACHE_INVALID_INPUT, "Invalid value for input parameter {0}. Error:{1}." },
			{ CACHE_CANNOT_ACQUIRE_READ_LOCK, "Could not acquire a read lock for key {0} in cache {1} contained within the cache manager {2}." },
			{ CACHE_CANNOT_ACQUIRE_WRITE_LOCK, "Could not acquire a write lock for key {0} in cache {1} contained within the cache manager {2}." },
			{ NO_LOADERS_FOUND, "Loader is not configured for the cache {1} contained within the cache manager {0}." },
			{ NO_WRITERS_FOUND, "Writer is not configured for the cache {1} contained within the cache manager {0}." },
			{ CACHE_CANNOT_RELEASE_LOCK, "Could not release a lock of type {0} for key {1} in cache {2} contained within the cache manager {3}. Error:{4}" },
			{ PIPELINE_RESTORE_FAILED, "Could not restore pipeline from file {0}." },
			{ PIPELINE_SAVE_FAILED, "Could not save pipeline to file {0}." },
			
			{ SFTP_COMMAND_EXEC_FAIL, "Error while executing command {0}: {1}" },
			{ SFTP_INVALID_SESSION, "Invalid session {0}" },
			{ SFTP_SESSION_EXPIRED, "Session {0} expired." },
			{ SFTP_SESSION_IN_USE, "Session {0} is in use. Integration Server does not support parallel command execution on a session." },
			{ SFTP_ALL_PARAM_MISSING, "One or more required values are missing: {0}." },
			{ SFTP_INVALID_MODE, "Invalid mode: {0}."},
			
			{ OAUTH_2_VALID_VALS, "{0} must be \"{1}\" or \"{2}\"." }, 
			{ OAUTH_4_VALID_VALS, "{0} must be \"{1}\", \"{2}\", \"{3}\" or \"{4}\"." },
			{ OAUTH_ONE_REQS_OTHER, "If {0} is supplied, {1} must also be supplied." },
			{ OAUTH_ONE_VAL_REQS_OTHER, "If {0} is \"{1}\", {2} must be supplied." },
			{ OAUTH_5_VALID_VALS, "{0} must be \"{1}\", \"{2}\", \"{3}\" or \"{4}\" or \"{5}\"." }, 
			{ OAUTH_3_VALID_VALS, "{0} must be \"{1}\", \"{2}\" or \"{3}\"." },
			{ OAUTH_ONE_VAL_REQS_2OTHERS, "If {0} is \"{1}\", {2} and {3} must be supplied."},
			
			{ INVOKE_IFCNAME_MISSING, "Service interface name required." },
			{ INVOKE_SVCNAME_MISSING, "Service name required." },
			
			{ RESPONSE_ONE_OF_THREE_REQD, "\"{0}\" or \"{1}\" or \"{2}\" must be supplied" },
			{ UM_MIGRATE_PACKAGE_DOCTYPE, "The packageNames and documentTypeNames input parameters are mutually exclusive." },
			{ UM_MIGRATE_PACKAGE_ARCHIVE_ERROR, "Error creating package archive:{0}." },
			{ UM_MIGRATE_UTIL_LOCK_ERROR, "Unable to lock for editing. Lock status:{0}." },
			{ UM_MIGRATE_UTIL_LOCK_OTHER, "Locked by another user:{0}." },
			{ UM_MIGRATE_CONNECTION_ALIAS_NOT_UM, "newConnectionAlias:{0} must be an existing UM connection alias." },
			{ UM_MIGRATE_CONNECTION_ALIAS_NOT_FOUND, "Could not find newConnectionAlias {0}." },
			{ UM_MIGRATE_DOCTYPE_NOT_FOUND, "Cannot find document type:{0}." },
			{ UM_MIGRATE_NODE_NOT_DOCTYPE, "The specified element is not a document type." },
			{ UM_MIGRATE_NODE_NOT_PUBLISHABLE_DOCTYPE, "The specified element is not a publishable document type." },
			{ UM_MIGRATE_PACKAGE_NOT_FOUND, "Package not found" },
			{ UM_MIGRATE_PACKAGE_DISABLED, "Package disabled" },
			{ UM_MIGRATE_NO_PKG_OR_SYSTEM_PKG, "Document type does not belong to a package or belongs to a system package." },
			{ UM_MIGRATE_NO_CHANGE, "Document type not changed." },
			{ UM_MIGRATE_PACKAGE_NO_PDTS_FOUND, "Package does not contain publishable document types." },
			{ UM_MIGRATE_CONNECTION_NOT_UM, "Document type is not assigned to a UM connection alias." },
			{ UM_MIGRATE_NO_FILTERS, "Trigger does not contain any filters." },
			{ UM_MIGRATE_CONTAINS_PROVIDER_FILTER, "Trigger already specifies a value for Provider Filter (UM)." },
			{ UM_MIGRATE_NO_BROKER_TRANSORT_FACTORY, "Error retrieving Broker Transport Factory." },
			{ UM_MIGRATE_NO_BROKER_TRANSORT, "Error retrieving Broker Transport." },
			{ UM_MIGRATE_NO_BROKER_ADMIN_CLIENT, "Error retrieving Broker Admin Client." },
			{ UM_MIGRATE_CONVERTED, "Converted Filter:{0} to Provider Filter (UM):{1}." },
			{ UM_MIGRATE_PARTIAL_WARNING, "Partial filter conversion - Dropped:{0}." },
			
			{ BATCH_SERVICE_NAME_MISSING, "The \"serviceName\" input parameter is required." },
			{ BATCH_SERVICE_RESULTSETKEY_MISSING, "The \"resultSetKey\" input parameter is optional." },
			{ BATCH_SERVICE_RESULTSET_MISSING, "The pipeline key name \"{0}\" does not exist in the wrapped service pipeline." },
			{ PIPELINE_SAVE_ACCESSDENIED, "Save pipeline to file {0}, Access denied" },
			{ BATCH_SERVICE_INTERNAL_ARG_MISSING, "The $internal service input parameter is required." },
			{ BATCH_SERVICE_TIMETOLIVE_ERROR, "The timeToLive input parameter must be greater than 0." },
			{ BATCH_SERVICE_BATCHSIZE_ERROR, "The batchSize input parameter must be greater than 0." },
			{ BATCH_SERVICE_REQUEST_EXPIRED, "The service request has expired." },
			
			{ XMLDATA_NODE_NOT_DOM, "The node specified as input for the node parameter does not exists or is not a DOM node" },
			{ XMLDATA_RECORD_NOT_XMLDATA, "The document type specified for the conformsTo input parameter does not exist or is not an XML document type." },
			{ XMLDATA_INPUT_NOT_XMLDATA, "The document specified as input for the xmlDataDocument parameter does not exist or is not of type XMLData." }
	};

}
