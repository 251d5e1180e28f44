package com.ralnoro.svcs.cluster.balance;

import com.ralnoro.svcs.remoting.httpinvoker.stateful.StatefulServiceResultIdHolder;
import com.ralnoro.util.SasPasswordEncodingException;
import com.ralnoro.util.SasPasswordString;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Load-balancing policy that keeps a thread on one service instance: with no selection target it
 * picks at random, otherwise it returns the cached entry that matches the target. All state is per
 * thread.
 */
public class StickyRandomPolicy extends RandomPolicy {

   /**
    * The <code>STATEFUL_SERVICE_URI_NAME</code> defines the name used for the stateful service URI.
    */
   public static final String STATEFUL_SERVICE_URI_NAME = "sasStatefulServiceURI";

   /**
    * The <code>DROP_BOX_KEY_ID</code> defines the name of the key property that stores the drop box identifier.
    */
   public static final String DROP_BOX_KEY_ID = "dropboxid";

   /**
    * The <code>DROP_BOX_KEY_STATEFUL_SERVICE_URI</code> defines the name of the key property that
    * stores the stateful service URI.
    */
   public static final String DROP_BOX_KEY_STATEFUL_SERVICE_URI = "statefulserviceuri";

   /**
    * The <code>DROP_BOX_KEY_ENCODED_PARAMETERS</code> defines the name of the key property that stores
    * encoded parameter values.
    */
   public static final String DROP_BOX_KEY_ENCODED_PARAMETERS = "parameters";

   public static void setSelectionTarget(URI selectionTarget) {
      _selectionTarget.set(selectionTarget);
   }

   public static URI getSelectionTarget() {
      return _selectionTarget.get();
   }

   public static void clearSelectionTarget() {
      _selectionTarget.remove();
   }

   public static void setRandomChoice(URI randomChoice) {
      _randomChoice.set(randomChoice);
   }

   public static URI getRandomChoice() {
      return _randomChoice.get();
   }

   public static void clearRandomChoice() {
      _randomChoice.remove();
   }

   public static void setSelectedURI(URI selectedURI) {
      _selectedURI.set(selectedURI);
   }

   public static URI getSelectedURI() {
      return _selectedURI.get();
   }

   public static void clearSelectedURI() {
      _selectedURI.remove();
   }

   public Object choose(Object info) {

      if (LOG.isDebugEnabled() && info instanceof String) {
         LOG.debug("Choosing for '" + info.toString()+"'");
      }

      // The selection target is read but not cleared here; affirm() clears it after the call
      // completes.
      URI stickyURI = getSelectionTarget();

      if (LOG.isDebugEnabled()) {
         LOG.debug("getSelectionTarget returned '"+(null==stickyURI?"null":stickyURI.toString())+"'");
      }

      if (null == stickyURI) {
         String choice = (String)super.choose(info);
         if (LOG.isDebugEnabled()) {
            LOG.debug("super.choose chose '"+choice+"'");
         }
         // A random pick must carry scheme, host, explicit port (-1 means absent) and path,
         // because it may later become a sticky target compared field by field in match().
         URI randomURI = URI.create(choice);
         if (null == randomURI.getScheme()
             || null == randomURI.getHost()
             || -1 == randomURI.getPort()
             || null == randomURI.getPath()) {
            throw new IllegalStateException("Randomly chosen service URI is invalid for stateful services.");
         }
         return choice;
      }
      else {

         List<String> choiceLst = getList(info);
         
         if (LOG.isDebugEnabled()) {
            LOG.debug("Got "+choiceLst.size()+" items in list");
         }

         Iterator<String> choiceItr = choiceLst.iterator();
         // The first matching entry wins, so list order decides between equivalent URIs.
         while (choiceItr.hasNext()) {
            String item = choiceItr.next();

            if (LOG.isDebugEnabled()) {
               LOG.debug("Evaluating '"+item+"' for a match");
            }

            URI uri = URI.create(item);
            if (match(stickyURI, uri)) {

               if (LOG.isDebugEnabled()) {
                  LOG.debug("Matched '"+stickyURI+"' with '"+uri.toString()+"'");
               }

               return item;
            }
         }

         // A sticky target with no match fails rather than falling back to a random pick.
         throw new IllegalStateException("No service URI in cache matches selection target "+stickyURI);
      }
   }

   public void affirm(Object info, Object instance) {
      URI stickyURI = getSelectionTarget();
      // Cleared on every call so a target cannot leak into the next choose() on this thread.
      clearSelectionTarget();
      String id = StatefulServiceResultIdHolder.getId();
      // The choice is recorded only when the call produced a stateful result id; the chosen
      // instance is used when no target was set.
      if (null != id) {
         if (null == stickyURI) {
            stickyURI = URI.create((String)instance);
         }
         setRandomChoice(stickyURI);
      }
   }

   /**
    * Inheritable, so threads started after a value is set begin with the parent's value.
    */
   private static ThreadLocal<URI> _selectionTarget = new InheritableThreadLocal<URI>();

   private static ThreadLocal<URI> _randomChoice = new InheritableThreadLocal<URI>();

   private static ThreadLocal<URI> _selectedURI = new InheritableThreadLocal<URI>();

   private static final String _pathDelimPattern = "/";
   private static final int _pathDelimPatternL = _pathDelimPattern.length();

   private static final Pattern _pathDelim = Pattern.compile(_pathDelimPattern);

   private static final String _utf8 = "UTF8";

   private static final String _tag = "{sas-svcsDropBoxKey}";

   private static final String _amp = "&";
   private static final String _eql = "=";

   private static final Pattern _ampPattern = Pattern.compile(_amp);
   private static final Pattern _eqlPattern = Pattern.compile(_eql);

   private static final int _tagL = _tag.length();

   private static final Logger LOG = Logger.getLogger(StickyRandomPolicy.class);


   /**
    * The <code>isDropBoxKey()</code> utility method determines if the specified string is
    * a valid drop box key.
    *
    * @param dropBoxKey A String containing the candidate drop box key.
    * @return <code>true</code> if the string is a drop box key, otherwise <code>false</code>.
    */
   public static boolean isDropBoxKey(String dropBoxKey) {
      // A key whose parameters part cannot be decoded throws IllegalStateException from
      // paramDecode() rather than returning false.
      try {
         parseDropBoxKey(dropBoxKey);
         return true;
      }
      catch (IllegalArgumentException iae) {
         return false;
      }
      catch (NullPointerException ne) {
         return false;
      }
   }

   /**
    * The <code>getStatefulServiceURI()</code> utility method retrieves the stateful service URI from the specified
    * drop box key.
    *
    * @param dropBoxKey A String containing the drop box key.
    * @return The URI of the stateful service or <code>null</code> if the stateful URI was not encoded.
    *
    * @throws NullPointerException If the drop box key is null.
    * @throws IllegalArgumentException If the drop box key is invalid.
    */
   public static URI getStatefulServiceURI(String dropBoxKey) {
      Properties properties = parseDropBoxKey(dropBoxKey);
      String value = properties.getProperty(DROP_BOX_KEY_STATEFUL_SERVICE_URI);
      return (value != null) ? URI.create(value) : null;
   }

   /**
    * The <code>createDropBoxKey()</code> utility method encodes a drop box identifier in a string <i>key</i>.
    *
    * @param dropBoxID The drop box identifier (must not be null).
    * @param statefulServiceURI The URI of the stateful service running under a session (may be null).
    *
    * @return A drop box key string.
    */
   public static String createDropBoxKey(String dropBoxID, URI statefulServiceURI) {
      // Example: id "a&b" with no URI gives "{sas-svcsDropBoxKey}dropboxid=a%26b". URL encoding
      // keeps '&' and '=' out of values so parsePairs() can split on them.
      StringBuilder keyBuf = new StringBuilder(_tag);
      keyBuf.append(DROP_BOX_KEY_ID).append(_eql).append(encode(dropBoxID));
      if (statefulServiceURI != null) {
         String value = statefulServiceURI.toString();
         String encodedValue = encode(value);
         int paramBufL = DROP_BOX_KEY_STATEFUL_SERVICE_URI.length() + _eql.length() + encodedValue.length();
         // Decode this in reverse order
         StringBuilder paramBuf = new StringBuilder(paramBufL);
         paramBuf.append(DROP_BOX_KEY_STATEFUL_SERVICE_URI).append(_eql).append(encodedValue);
         String param = paramBuf.toString();
         // The whole "statefulserviceuri=..." pair is encoded as one unit and then URL encoded
         // again, so it reads back as one "parameters" value.
         String ep = paramEncode(param); // Now inside entire param can be encoded/decoded atomically.
         // Decode this in reverse order
         keyBuf.append(_amp).append(DROP_BOX_KEY_ENCODED_PARAMETERS);
         keyBuf.append(_eql).append(encode(ep));
      }
      return keyBuf.toString();
   }

   /**
    * Parse the specified drop box key into a set of key/value pairs. <i>name</i> values are
    * translated to lower case (US locale) strings. <i>value</i> strings are <b>not</b> translated.
    *
    * @param dropBoxKey A String containing the drop box key.
    * @return A {@link Properties properties object} containing key/value pairs.
    *
    * @throws NullPointerException If the drop box key is null.
    * @throws IllegalArgumentException If the drop box key is invalid.
    */
   public static Properties parseDropBoxKey(String dropBoxKey) {
      if (!dropBoxKey.startsWith(_tag)) throw new IllegalArgumentException();
      Properties properties = new Properties();
      String pairs = dropBoxKey.substring(_tagL);
      parsePairs(pairs, properties);
      // The id must be in the outer pairs; it is checked before the parameters are expanded.
      if (!properties.containsKey(DROP_BOX_KEY_ID)) throw new IllegalArgumentException();
      // The encoded entry is replaced by the pairs it contains, so callers look up the URI
      // directly.
      Object epObj = properties.remove(DROP_BOX_KEY_ENCODED_PARAMETERS);
      if (epObj != null) {
         String ep = epObj.toString();
         String param = paramDecode(ep); // We must be able to decode the password atomically
         parsePairs(param, properties);
      }
      return properties;
   }

   /*
    * Parse the specified string for key/value pairs and place them into the specified properties object.
    */
   private static void parsePairs(String pairs, Properties properties) {
      String[] pairArr = _ampPattern.split(pairs);
      for (String pair : pairArr) {
         String[] nv = _eqlPattern.split(pair);
         if (nv != null && nv.length != 0) {
            // Names are lower-cased, so lookups must use lower-case keys like the constants. A
            // pair without '=' maps to "", and segments after a second '=' are dropped.
            String name = decode(nv[0]).toLowerCase(Locale.US);
            String value = (nv.length > 1) ? decode(nv[1]) : "";
            properties.put(name, value);
         }
      }
   }

   private static String encode(String raw) {
      try {
         return URLEncoder.encode(raw, _utf8);
      }
      catch (UnsupportedEncodingException uee) {
         UnsupportedCharsetException uce = new UnsupportedCharsetException(_utf8);
         uce.initCause(uee);
         throw uce;
      }
   }

   private static String decode(String enc) {
      try {
         return URLDecoder.decode(enc, _utf8);
      }
      catch (UnsupportedEncodingException uee) {
         UnsupportedCharsetException uce = new UnsupportedCharsetException(_utf8);
         uce.initCause(uee);
         throw uce;
      }
   }

   private static String paramEncode(String raw) {
      try {
         return SasPasswordString.encode("sas002", raw);
      }
      catch (SasPasswordEncodingException spee) {
         throw new IllegalStateException(spee);
      }
   }

   private static String paramDecode(String enc) {
      try {
         return SasPasswordString.decode(enc);
      }
      catch (SasPasswordEncodingException spee) {
         throw new IllegalStateException(spee);
      }
   }


   /**
    * Matching needs the same scheme (any case), the same host by name or resolved address, the
    * same port (-1 only matches -1) and the same first two path segments.
    */
   private static boolean match(URI targetURI, URI uri) {

      if (targetURI.equals(uri)) {
         return true;
      }

      String targetScheme = targetURI.getScheme();
      String scheme = uri.getScheme();
      if (!targetScheme.equalsIgnoreCase(scheme)) {
         return false;
      }

      String targetHost = targetURI.getHost();
      String host = uri.getHost();
      if (!matchHost(targetHost, host)) {
         return false;
      }

      int targetPort = targetURI.getPort();
      int port = uri.getPort();
      if (targetPort != port) {
         return false;
      }

      String targetPath = targetURI.getPath();
      String path = uri.getPath();
      if (!matchPath(targetPath, path)) {
         return false;
      }

      return true;
   }

   private static boolean matchHost(String targetHost, String host) {
      if (targetHost.equalsIgnoreCase(host)) {
         return true;
      }
      try {
         InetAddress targetAddr = InetAddress.getByName(targetHost);
         InetAddress addr = InetAddress.getByName(host);
         return targetAddr.equals(addr);
      }
      catch (UnknownHostException uhe) {
         return false;
      }
   }

   private static boolean matchPath(String targetPath, String path) {
      // Leading slashes are dropped in pairs so that split() does not yield an empty first
      // segment.
      while (targetPath.startsWith(_pathDelimPattern) && path.startsWith(_pathDelimPattern)) {
         targetPath = targetPath.substring(_pathDelimPatternL);
         path = path.substring(_pathDelimPatternL);
      }
      String[] targetPathElementArr = _pathDelim.split(targetPath);
      String[] pathElementArr = _pathDelim.split(path);
      int pathElements = Math.min(targetPathElementArr.length, pathElementArr.length);
      // Only the first two path elements have to match
      final int pathCount = 2;
      // Only as many segments as the shorter path has are compared. "/svc/app/x" matches
      // "/svc/app/y", "/svc" matches "/svc/app", and "/svc/a" does not match "/svc/b".
      for (int i = 0; i < pathElements && i < pathCount; i++) {
         String targetPathElement = targetPathElementArr[i];
         String pathElement = pathElementArr[i];
         if (!targetPathElement.equals(pathElement)) {
            return false;
         }
      }
      return true;
   }
}
