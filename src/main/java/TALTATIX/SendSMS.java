package TALTATIX;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A library to send SMS messages using cardboardfish.com's client / server SMS
 * protocol. Central class in the API, it must be initialised once with username
 * and password information, and then used to send SMS messages within the program.
 * This class serves as a wrapper to a series of connection and other protocols in the
 * interaction with the cardboardfish SMS server.
 *
 */
public class SendSMS {
    
    
    //Return codes.
    //Normal cardboardfish.com return codes are negative integers.
    /**
     * The destination was not recognised by the server.
     */
    public static final int INVALID_DEST = -15;
    /**
     * The server reported a failure for this destination; it is sent once more.
     */
    public static final int RETRIED_AND_FAILED = -20;
    
    /**
     * String used to indicate http client in client type constructors.
     */
    public final static String HTTP = "H";
    
    private static String username; // cardboardfish.com registered username
    private static String password; // cardboardfish.com registered password
    private static String clientType; // connection type: H, S, D or M
    
    private static String hostURL = "http://sms1.cardboardfish.com:9001/HTTPSMS";
    
    /**
     * The maximum number of destinations sent to the cardboardfish.com server
     * on a single request.
     */
    public final static int BATCHSENDSIZE = 10;
    
    /**
     * No public contructor.
     */
    
    private SendSMS() {
    }
    
    /**
     * Allows variation of the target url for a message.  Method allows setting a new url
     * for servers other than the defined server address.
     * @param url
     */
    public static void setURL(String url) {
        hostURL = url;
    }
    
    /**
     * Initialize the API Uses the HTTP client type.
     * @param username The username used to login to the cardboardfish.com server.
     * @param password The password.
     * @return An integer returncode, 0 for success.
     */
    public static int initialise(String username, String password)
    throws SMSClientException {
        return SendSMS.initialise(username, password, HTTP);
    }
    
    /**
     * Initialize the API
     * @param username The username used to login to the cardboardfish.com account.
     * @param password The password.
     * @param clientType One of H, S, D or M.
     * @return An integer returncode, 0 for success.
     */
    public static int initialise(String username, String password, String clientType)
    throws SMSClientException {
        if (username == null || password == null) {
            throw new SMSClientException("initialise@SendSMS: Username and password cannot be null");
        }
        
        if (clientType == null || !clientType.matches("[HSDM]")) {
            throw new SMSClientException("initialise@SendSMS: System type must be one of \"H\", \"S\", \"D\" or \"M\"");
        }
        
        SendSMS.setUsername(username);
        SendSMS.setPassword(password);
        SendSMS.setClientType(clientType);
        return 0;
    }
    
    private static void setUsername(String username) {
        SendSMS.username = username;
    }
    
    private static void setPassword(String password) {
        SendSMS.password = password;
    }
    
    private static void setClientType(String clientType) {
        SendSMS.clientType = clientType;
    }
    
    /**
     * Send a basic (one destination) SMS Message.  This method uses default
     * values for everything not specified.
     * @param dest The destination for the message.
     * @param src The source for the message.
     * @param msg The content for the message.
     * @return Returns a code for the message, positive on success.
     */
    public static int sendSMS(String dest, String src, String msg)
    throws SMSClientException {
        if (dest == null || src == null || msg == null) {
            throw new SMSClientException("sendSMS@SendSMS: " +
                    "destination, source and message must be given");
        }
        
        //Just pass the message to the multiple recipients variant, where there is only
        //one destination for this simple variant.
        String destinations[] = new String[] { dest };
        
        return sendSMS(destinations, src, msg)[0];
    }
    
    /**
     * Standard multiple destination method.  Sends src to all destinations as specified.
     * @param destinations An array of String objects, each giving a destination for the message.
     * @param src The source message for all destinations in the destinations array.
     * @param msg The message for all destinations in the destinations array.
     * @return An array of return codes, each position corresponds with the specified destination
     * in the destinations array.
     */
    public static int[] sendSMS(String destinations[], String src, String msg)
    throws SMSClientException {
        if (destinations == null) {
            throw new SMSClientException("(sendSMS@SendSMS) destinations invalid or not given.");
        }
        
        //Set up control variables describing how the destinations are split into batches.
        int numDestinations = destinations.length;
        int[] messageIds = new int[numDestinations];
        int numMessgs = (numDestinations / BATCHSENDSIZE) + 1;
        int numToSend = 0;
        int ptr = 0;
        int destPtr = 0;
        int dropped = 0;
        int returnCodes[];
        SMS sms;
        int retryCodes[] = null;
        
        for (destPtr = numMessgs; destPtr > 0; destPtr--) {
            
            if (destPtr == 1) {
                numToSend = numDestinations % BATCHSENDSIZE;
            } else {
                numToSend = BATCHSENDSIZE;
            }
            
            if (numToSend == 0) {
                break;
            }
            
            //Uses a continually changing ptr with numToSend to dynamically set each
            //destination group for each iteration.
            String tmpDestinations[] = new String[numToSend];
            
            for (int i = 0; i < tmpDestinations.length; ++i) {
                tmpDestinations[i] = destinations[i + ptr];
            }
            
            //Set up sms object and then the call to the SMS variant for sending.
            sms = new SMS(tmpDestinations, src, null, msg, null, null, null, null, null, null, null);
            
            try {
                returnCodes = sendSMS(sms);
            } catch (SMSClientException sce) {
                //If all destinations are invalid, we'll catch this exception and set all returnCodes
                //to INVALID_DEST; any other exception is let through.
                if (sce.getMessage().equals("SMSClientException: (sendSMS@SendSMS) Destination not recognised")) {
                    returnCodes = new int[numToSend];
                    for (int z = 0; z < returnCodes.length; ++z) {
                        returnCodes[z] = INVALID_DEST;
                    }
                } else {
                    throw sce;
                }
            }
            
            //No OK line, or fewer message ids than destinations, in the server reply.
            if (returnCodes == null || returnCodes.length < numToSend) {
                throw new SMSClientException("(sendSMS@SendSMS) No message id for each destination in the server reply");
            }
            
            //Count the return codes equal to RETRIED_AND_FAILED, these destinations
            //are sent once more.
            dropped = 0;
            
            for (int i = 0; i < numToSend; ++i) {
                if (returnCodes[i] == RETRIED_AND_FAILED)
                {
                    dropped++;
                }
                
                messageIds[i + ptr] = returnCodes[i];
            }
            
            //If any destinations failed, resend to those and substitute their return codes.
            if (dropped > 0) {
                String retryDest[] = new String[dropped];
                
                for (int i = 0; i < numToSend; ++i) {
                    if (returnCodes[i] == RETRIED_AND_FAILED) {
                        retryDest[retryDest.length - (dropped--)] = tmpDestinations[i];
                    }
                }
                
                sms.setDestination(retryDest);
                retryCodes = sendSMS(sms);
                if (retryCodes == null || retryCodes.length < retryDest.length) {
                    throw new SMSClientException("(sendSMS@SendSMS) No message id for each destination in the server reply");
                }
                
                //This loop increments counter i such that it matches the position of the return code
                //as matched with the destinatin in the original array of destinations specified to
                //sendSMS(String[] destinations, String src, String msg).  Indices differ as we separate
                //out large arrays into smaller array and then reassemble with new indices to match the
                //original sent destinations.
                for (int i = 0, j = 0; i < numToSend; ++i) {
                    if (returnCodes[i] == RETRIED_AND_FAILED)
                    {
                        messageIds[i + ptr] = retryCodes[j++];
                    }
                }
            }
            
            ptr += BATCHSENDSIZE;
        }
        
        return messageIds;
    }
    
    /**
     * Send an SMS object.  Allows all fields in SMS to be specified.
     * @param sms A sms object description of the message that should be sent.
     * @return An array of return codes, each position corresponds with the specified dests
     * in the dests array in the SMS object.
     */
    public static int[] sendSMS(SMS sms)
    throws SMSClientException {
    	
        String smsParameters =  sms.toString();
        if(smsParameters.equals(""))
        {
        	throw new SMSClientException("(sendSMS@SendSMS) Required field or fields missing");
        }
        int[] messageId = null;
        
        try {
            //Create the url.  This variable is passed to the server for extraction of parameters.
            StringBuffer pBuf = new StringBuffer(SendSMS.hostURL);
            pBuf.append("?S=");
            pBuf.append(SendSMS.clientType);
            pBuf.append("&UN=");
            pBuf.append(URLEncoder.encode(SendSMS.username, "ISO-8859-15"));
            pBuf.append("&P=");
            pBuf.append(URLEncoder.encode(SendSMS.password, "ISO-8859-15"));
            pBuf.append("&");
            pBuf.append(smsParameters);
            
            String parameters = pBuf.toString();
            
            URL url = new URL(parameters);
            URLConnection urlC = url.openConnection();
            
            urlC.setReadTimeout(4000);
            try (BufferedReader br  = new BufferedReader(new InputStreamReader(urlC.getInputStream()))) {
             
                String retString;
            
                while ((retString = br.readLine())!= null) {
                    Pattern p = Pattern.compile("OK((\\s.?[0-9]+)+)(\\sUR:.*)?");
                    Matcher m = p.matcher(retString);
                
                    if (m.matches()) {
                        p = Pattern.compile("\\s");
                        String[] tmpMsgIds = p.split(m.group(1));
                        messageId = new int[tmpMsgIds.length - 1];
                    
                        for (int i = 1; i < tmpMsgIds.length; ++i) {
                            try {
                                messageId[i - 1] = Integer.parseInt(tmpMsgIds[i]);
                            } catch (NumberFormatException nfe) {
                                //Number conversion problem, but server didn't complain.
                                System.err.println("Number problem which shouldn't happen.");
                            }
                        }
                    
                        break;
                    }
                }
            
            }
        }
        //Timeout on HTTP read.
        catch (SocketTimeoutException ste) {
            throw new SMSClientException("(sendSMS@SendSMS) Read timeout on server.");
        } catch (UnknownHostException uhe) {
            throw new SMSClientException("Internal library error, " +
                    uhe.getMessage());
        } catch (MalformedURLException mue) {
            throw new SMSClientException("Internal library error, " +
                    "bad server URL: " + mue.getMessage());
        } catch (IOException ioe) {
            String ioError = ioe.getMessage();
            
            //Connection was reset, return whatever was read before.
            if ("Connection reset".equals(ioError)) {
                return messageId;
            }
            //Server error, map the status code to a message.
            else if (ioError != null && ioError.startsWith("Server")) {
                Pattern pat = Pattern.compile("^.*code:\\s([0-9]{3}).*$");
                Matcher mat = pat.matcher(ioError);
                
                if (mat.matches()) {
                    String code = mat.group(1);
                    
                    if (code.equals("400")) {
                        //Invalid request.
                        throw new SMSClientException("(sendSMS@SendSMS) Bad request message from server");
                    } else if (code.equals("401")) {
                        throw new SMSClientException("(sendSMS@SendSMS) Invalid username / password");
                    } else if (code.equals("402")) {
                        throw new SMSClientException("(sendSMS@SendSMS) Credit too low, payment is required");
                    } else if (code.equals("503")) {
                        throw new SMSClientException("(sendSMS@SendSMS) Destination not recognised");
                    } else if (code.equals("500")) {
                        //Set retry option to false and recall this same method, so the
                        //message is retried only once.
                        if (sms.retry()) {
                            sms.setRetry(false);
                            return sendSMS(sms);
                        } else {
                            throw new SMSClientException("(sendSMS@SendSMS) Internal server error, retry failed");
                        }
                    } else {
                        throw new SMSClientException("Unhandled error:" + ioe.getMessage());
                    }
                }
                else {
                	throw new SMSClientException("");
                }
            }
            
            else {
                throw new SMSClientException(ioe.getMessage());
            }
        }
        return messageId;
    }
}
