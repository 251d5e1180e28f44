package com.ralnoro.svcs.cluster.httpinvoker;

import com.ralnoro.framework.annotation.services.DropBoxKey;
import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.balance.CacheBasedPolicy;
import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.cluster.balance.ZeroResultsException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.aopalliance.intercept.MethodInvocation;
import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.remoting.RemoteAccessException;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.util.ReflectionUtils;

/**
 * A custom implementation of HttpInvokerProxyFactoryBean that will load balance the 
 * handling of service requests between services at various locations on our network.
 *
 * <b>NOTE:</b> This implementation requires that the arguments for all method
 * calls against the service implement java.io.Serializable.
 */
public class AutoDiscoveredHttpService extends HttpInvokerProxyFactoryBean
                                       implements InitializingBean
{
	/**
	 * Matched exactly against the cause's message to recognise a shut-down connection manager;
	 * changing the text breaks that branch.
	 */
	private static final String CONNECTION_FACTORY_SHUTDOWN = "Connection factory has been shutdown.";
	private static final Logger LOGGER = Logger.getLogger(AutoDiscoveredHttpService.class);
	/**
	 * The only url setServiceUrl accepts. Having it in the thread's slot lets the superclass url
	 * check pass during construction and startup.
	 */
	private static final String SERVICE_URL_PLACEHOLDER = "placeholder";

	// 100 maximum attempts.  
	private static final int DEFAULT_MAX_TRIES = 100;

	// Default number of failures for a url before it is removed from service.
	private static final int DEFAULT_MAX_FAILURES = 25;

	/**
	 * Read from system properties once per instance; the two sleep periods are in milliseconds.
	 */
	private int failureSleepPeriod = Integer.getInteger("sas.auto.discovered.failure.sleep.period", 5000);
	private int zeroResultsSleepPeriod = Integer.getInteger("sas.auto.discovered.zero.results.sleep.period", 15000);
	private int maxTries = Integer.getInteger("sas.auto.discovered.max.tries", DEFAULT_MAX_TRIES);
	private int maxFailuresPerUrl = Integer.getInteger("sas.auto.discovered.max.failures", DEFAULT_MAX_FAILURES);

	private LoadBalancePolicyInterface lbPolicy;

	// The time at which we first attempted
	// communication with the service.  -1 implies that we've not yet tried to communicate.
	private long firstAttemptTime = -1;

	// Whether we've ever completed a remote call.
	// If we have completed a remote call, there *should* still be
	// something providing the service, so assume that it will start again momentarily.
	private boolean remoteCallCompleted = false;

	// The time at which to begin to squawk about not being able to initialize a client.
	private static int warningPeriod = Integer.getInteger("sas.auto.initial.warning.period", 60 * 60) * 1000;

	// The time before we give up completely after not being able to access the 
	// implementing service.  
	private static int failurePeriod;

	// Whether we've issued an error yet.
	private boolean haveIssuedError = false;

	// A Map<String,Integer> of the number of "consecutive" failures for a url.
	private Map<String,Integer> failureMap = new ConcurrentHashMap<String,Integer>();

	// Names of methods that have arguments annotated with <code>@DropBoxKey</code>.
	// When no selection target is set yet, the policy is cache-based and a non-null drop box key is
	// supplied, these methods choose their url through the sticky random policy
	// using the stateful service URI associated with the drop box key.
	private Set<String> acceptsDropBoxKeyMethods = new HashSet<String>();
	
	/**
	 * Static, so every instance shares it, but each thread holds its own url; concurrent calls
	 * through one proxy cannot see each other's choice.
	 */
	private static final ThreadLocal<String> currentUrl = new ThreadLocal<String>();
	
	static {
		// Clamps the warning period to at least 1,200,000 ms (20 minutes); failure is always twice
		// it. The default of 3600 s gives 3,600,000 ms and 7,200,000 ms (2 hours).
		warningPeriod = warningPeriod > 1200 * 1000 ? warningPeriod : 1200 * 1000;
		failurePeriod = 2 * warningPeriod;
	}

	public AutoDiscoveredHttpService() {
		// The load balance policy must still be set before afterPropertiesSet, which rejects a
		// null policy.
		setServiceUrl(SERVICE_URL_PLACEHOLDER);
	}
	public AutoDiscoveredHttpService(final LoadBalancePolicyInterface policy,
	                                 final String serviceInterface)
	{
		this.setLoadBalancePolicy(policy);
		this.setServiceUrl(SERVICE_URL_PLACEHOLDER);

		try {
			Class serviceClass = Class.forName(serviceInterface);
			setServiceInterface(serviceClass);
		} catch (final ClassNotFoundException cnfe) {
			LOGGER.error("Unable to find class: " + serviceInterface + " for creation of bean."
				+ " Please check your ClassPath and ClassLoader for its availability.");
			final IllegalStateException ise = new IllegalStateException("Unable to find class: "
				+ serviceInterface + ". Please check your ClassPath and ClassLoader for its availability.");
			ise.initCause(cnfe);
			throw ise;
		}
	}

	public void setMaximumTries(final int tries) {
		maxTries = tries;
	}

	public void setLoadBalancePolicy(final LoadBalancePolicyInterface p) {
		this.lbPolicy = p;
	}

	public void setMaximumFailuresPerUrl(final int failures) {
		maxFailuresPerUrl = failures;
	}

	@Override
	public String getServiceUrl() {
		// The superclass reads the url through this getter when it sends a request, so each thread
		// is routed to the url chosen for its own call.
		String url = getCurrentUrl();
		if (null == url) {
			url = super.getServiceUrl();
			if (logger.isDebugEnabled()) {
				logger.debug("Falling back to super.getServiceUrl(): " + url);
			}
		}
		return url;
	}

	@Override
	public void setServiceUrl(final String url) {
		if (!SERVICE_URL_PLACEHOLDER.equals(url)) {
			throw new IllegalStateException("AutoDiscoveredHttpService is just that, "
				+ "automatically discovered. You cannot provide the url for it.");
		}
		// super.setServiceUrl is never called; the value only goes into the calling thread's slot.
		setCurrentUrl(url);
	}
	
	protected void setCurrentUrl(final String url) {
		if (logger.isDebugEnabled()) {
			logger.debug("Setting url for current thread to " + url);
		}
		currentUrl.set(url);
	}
	
	protected String getCurrentUrl() {
		return currentUrl.get();
	}
	
	protected void clearCurrentUrl() {
		currentUrl.remove();
	}
	
	public void setAcceptsDropBoxKeyMethods(Set<String> methods) {
		// Copied; null becomes empty, which afterPropertiesSet treats as "discover from
		// annotations".
		acceptsDropBoxKeyMethods = (methods != null ? new HashSet<String>(methods) : new HashSet<String>());
	}

	@Override
	public void afterPropertiesSet() {
		// Runs first so the service interface is known before it is scanned below.
		super.afterPropertiesSet();
		if (null == lbPolicy) {
			throw new IllegalStateException("AutoDiscoveredHttpService requires a LoadBalancePolicy."
				+ " Please check your Spring configuration.");
		}

		// Auto-populate the set of methods that accept drop box key,
		// if it wasn't set from the XML-based configuration.
		// If it wasn't set from XML config and no methods were discovered
		// on which <code>@DropBoxKey</code> was present, then the set
		// will remain empty.
		if (acceptsDropBoxKeyMethods.isEmpty()) {
			final Class<?> serviceInterface = getServiceInterface();
			for (Method method : serviceInterface.getMethods()) {
				if (acceptsDropBoxKey(method)) {
					// Only names are stored, so any overload with a drop box key makes every
					// method of that name eligible.
					acceptsDropBoxKeyMethods.add(method.getName());
				}
			}
		}
		
		// Warn about drop box key usage with non-caching policy.
		if (!acceptsDropBoxKeyMethods.isEmpty() &&
		    !(lbPolicy instanceof CacheBasedPolicy))
		{
			Class<?> serviceInterface = getServiceInterface();
			String msg = new StringBuilder()
				.append("Service interface ")
				.append(serviceInterface.getName())
				.append(" contains a method that accepts a drop box key, but the")
				.append(" load balancing policy for the remote proxy for the service")
				.append(" is not a cache-based policy.")
			.toString();
			logger.warn(msg);
		}
	}

	protected String getKey() {
		final String serviceInterface = getServiceInterface().getName();
		return "/sas/auto/services/" + serviceInterface;
	}

	@Override
	public Object invoke(final MethodInvocation mi) throws Throwable {
		// Checked before the loop so a bad argument fails at once instead of being retried.
		verifyArgumentSerialization(mi);

		final String serviceInterface = getServiceInterface().getName();

		int zeroResultsCounter = 0;
		// The finally block undoes the increment until some call has completed. Until then only
		// handleTimePeriods' deadline ends the loop.
		for (int i = 0; i < maxTries; i++) {
			handleTimePeriods(serviceInterface);
			String url = null;
			boolean clearSelectionTarget = false;
			try {
				String dropBoxKey = null;
				// The drop box key is read last, so the reflection runs only when the other
				// conditions hold.
				if (acceptsDropBoxKeyMethods.contains(mi.getMethod().getName()) &&
				    (lbPolicy instanceof CacheBasedPolicy) &&
				    (StickyRandomPolicy.getSelectionTarget() == null) &&
				    (dropBoxKey = getDropBoxKey(mi)) != null)
				{
					// The target must be in place before choose so the sticky policy uses it. The
					// flag marks this call as owner of the thread's target, so it clears it.
					URI selectionTarget = StickyRandomPolicy.getStatefulServiceURI(dropBoxKey);
					StickyRandomPolicy.setSelectionTarget(selectionTarget);
					clearSelectionTarget = true;
					// A fresh policy per call, sharing the DAO of the configured cache-based
					// policy.
					StickyRandomPolicy srPolicy = new StickyRandomPolicy();
					ServiceURLDAO serviceURLDAO = ((CacheBasedPolicy) lbPolicy).getServiceURLDAO();
					srPolicy.setServiceURLDAO(serviceURLDAO);
					url = (String) srPolicy.choose(getKey());
					if (logger.isDebugEnabled()) {
						logger.debug(new StringBuilder()
							.append("No selection target set, dropbox key set to ")
							.append(dropBoxKey)
							.append(", stateful service URI for dropbox key is ")
							.append(((selectionTarget == null) ? "null" : selectionTarget.toString()))
							.append(", ")
							.append(" sticky random chose ")
							.append(url)
							.append(" for method invocation ")
							.append(mi.getClass())
							.append(".")
							.append(mi.getMethod().getName())
							.append(" in AutoDiscoveredHttpService ")
							.append(System.identityHashCode(this))
						.toString());
					}
				} else {
					url = (String) lbPolicy.choose(getKey());
					if (logger.isDebugEnabled()) {
						logger.debug("Load balance policy " + lbPolicy.getClass().getName() +
						             " chose " + url + " for method invocation " +
						             mi.getClass() + "." + mi.getMethod().getName() +
						             " in AutoDiscoveredHttpService " +
						             System.identityHashCode(this));
					}
				}

				// Ensure that there is a selection target for the duration of the call.
				if (StickyRandomPolicy.getSelectionTarget() == null) {
					if (logger.isDebugEnabled()) {
						logger.debug("Attempting to set the selection target " +
						             "before invoking since it was unset");
					}
					try {
						URI selectionTarget = new URI(url);
						StickyRandomPolicy.setSelectionTarget(selectionTarget);
						clearSelectionTarget = true;
						if (logger.isDebugEnabled()) {
							logger.debug("Set the selection target to '" +
							             selectionTarget + "' since it was unset");
						}
					} catch (URISyntaxException use) {
						if (logger.isWarnEnabled()) {
							logger.warn("Could net set selection target " +
							            "because the current service url, '" +
							            url + "', does not " +
							            "appear to be a URI", use);
						}
					}
				}

				Object o = null;
				try {
					if (logger.isDebugEnabled()) {
						logger.debug("Attempting a call to: " + url +
						             " to satisfy request for interface, " +
						             serviceInterface + " for method invocation " + mi);
					}
					// Set just around the call and cleared in finally, so a later call on the same
					// thread falls back to the superclass url instead of this one.
					setCurrentUrl(url);
					o = super.invoke(mi);
				} finally {
					clearCurrentUrl();
					if (logger.isDebugEnabled()) {
						logger.debug("Completed call to: " + url +
						             " to satisfy request for interface, " +
						             serviceInterface + " for method invocation " + mi);
					}
					if (clearSelectionTarget) {
						StickyRandomPolicy.clearSelectionTarget();
						if (logger.isDebugEnabled()) {
							logger.debug("Cleared selection target since it was " +
							             "set earlier by AutoDiscoveredHttpService");
						}
					}
				}

				// Success clears this url's failure count and affirms it with the policy.
				remoteCallCompleted(url);

				return o;
			} catch (final RemoteAccessException e) {
				// The cause may indicate a server/client version mismatch.
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Received exception for remote service invocation: " + url + ", " + e.getMessage(), e);
				}

				// A classpath or interface mismatch is not retried. It still counts as a completed
				// call because the server answered.
				Throwable cause = e.getCause();
				if (cause instanceof ClassNotFoundException
					|| cause instanceof NoClassDefFoundError)
				{
					LOGGER.error(new StringBuilder()
						.append("Received error when accessing: ")
						.append(url)
						.append(" due to the client having a different classpath than the server. ")
						.append("Please ensure that your classpath contains all necessary classes for ")
						.append("calling this service.")
					.toString());
					
					remoteCallCompleted(url);
					throw cause;
				} else if (cause instanceof NoSuchMethodException) {
					LOGGER.error(new StringBuilder()
						.append("Received error when accessing: ")
						.append(url)
						.append(" due to the client having a newer interface version than the server.")
						.append(" Please ensure that your server is at least as new as the client.")
					.toString());

					// The checked NoSuchMethodException is rethrown as NoSuchMethodError, with the
					// original as cause.
					final NoSuchMethodError error = new NoSuchMethodError();
					error.initCause(cause);

					remoteCallCompleted(url);

					throw error;
				} else if (cause instanceof IllegalStateException
				           && CONNECTION_FACTORY_SHUTDOWN.equals(cause.getMessage())) {
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Encountered exception calling service " + url
							+ " because HTTP connection manager is shutdown.", cause);
					} else {
						LOGGER.warn("Encountered exception calling service " + url
							+ " because HTTP connection manager is shutdown.");
					}

					// Rethrown without recording completion or failure, and without retrying.
					throw e;
				} else {
					// Any other remote access problem counts as a failure of this url.
					handleFailure(url, e);
				}
			} catch (final ZeroResultsException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(new StringBuilder()
						.append("Have received ")
						.append(zeroResultsCounter)
						.append(" failures while ")
						.append("trying to access an auto-discoverable service to satisfy request for '")
						.append(serviceInterface)
						.append("'. Please ensure that the application and/or process surfacing this interface is ")
						.append("still in the process of starting.")
					.toString());
				}
				// Before any completed call: sleep, retry, and warn on every 20th miss.
				// Afterwards: leave the loop and throw the IllegalStateException below.
				if (!remoteCallCompleted) {
					zeroResultsCounter++;

					if (zeroResultsCounter % 20 == 0) {
						warnAboutTries(zeroResultsCounter, serviceInterface, e);
					}

					// Interruption here escapes invoke, because exceptions thrown inside a catch
					// block are not caught by the sibling handlers.
					Thread.sleep(zeroResultsSleepPeriod);
				} else {
					// If we have performed a remote call (or had one performed for us)
					// once, we don't reattempt here because there SHOULD have been something
					// to service the response.  Bail.
					break;
				}
			} catch (final SocketTimeoutException e) {
				// These three are retried at once, with no sleep and no failure count. They must
				// stay above the InterruptedIOException and IOException handlers, which would
				// otherwise catch the first two and the third.
				LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
			} catch (final ConnectTimeoutException e) {
				LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
			} catch (final HttpRetryException e) {
				LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
			} catch (final InterruptedIOException e) {
				// Always re-interrupt ourselves.
				Thread.currentThread().interrupt();
			} catch (final IOException e) {
				handleFailure(url, e);
			} catch (Throwable t) {
				// Any other error still means that the service was reached.
				remoteCallCompleted(url);
				// This includes the service's own exceptions; they pass through to the caller
				// unchanged.
				throw t;
			} finally {
				// Covers failures before the inner finally was reached, such as an exception from
				// choose.
				if (clearSelectionTarget) {
					StickyRandomPolicy.clearSelectionTarget();
				}
				if (!remoteCallCompleted) {
					// Attempts made before any remote call has completed
					// do not count toward the maximum number of tries.
					i--;
				}
			}
		}
		// Reached after maxTries counted attempts, or on the break after a zero-results reply.
		throw new IllegalStateException("No services are available for: "
			+ serviceInterface + ". Is a required process not started?");
	}

	private void remoteCallCompleted(String url) {
		// The flag is per instance and never reset. After one success, every later call on this
		// proxy is bounded by maxTries and skips the startup sleeps.
		updateFailures(getKey(), url);

		// indicate that we got a result back from the service,
		// we know now that it is up and available and has some data
		remoteCallCompleted = true;
	}

	@SuppressWarnings("rawtypes")
	private void verifyArgumentSerialization(final MethodInvocation mi) {
		final ArrayList<Class> nonSerializableArgumentClasses = new ArrayList<Class>();
		Object[] args = mi.getArguments();

		if (null != args) {
			for (int i=0; i < args.length; i++) {
				// Null arguments are allowed; only each argument's own class is checked.
				if (null != args[i] && !(args[i] instanceof Serializable)) {
					nonSerializableArgumentClasses.add(args[i].getClass());
				}
			}

			if (nonSerializableArgumentClasses.size() > 0) {
				throw new IllegalArgumentException("One or more arguments are non-null and do not implement java.io.Serializable: "
					+ nonSerializableArgumentClasses);
			}
		}
	}

	/**
	 * Updates the failure tracking information.
	 * @param key Containing the lookup key for the service.
	 * @param url Containing full URL to fire an HTTP request.
	 */
	private void updateFailures(String key, String url) {
		if (null != key && null != url) {
			failureMap.remove(url);

			lbPolicy.affirm(key, url);
		}
	}

	/**
	 * Handles individual service failures.
	 */
	private void handleFailure(String url, Throwable problem) throws InterruptedException {
		String key = getKey();

		int times = 0;
		Integer timesInteger = failureMap.get(url);
		if (null != timesInteger) {
			times = timesInteger.intValue();
		}

		// A url is dropped from the policy only after some call has completed. With the default of
		// 25, the stored count reaches 25 on the 25th failure, and the 26th removes it.
		if (times >= maxFailuresPerUrl && remoteCallCompleted) {
			LOGGER.warn("Received " + times
				+ " errors when accessing: " + url + ". Removing from service.", problem);
			
			lbPolicy.remove(key, url);
		} else {
			int newTimes = times + 1;
			failureMap.put(url, newTimes);

			if (!remoteCallCompleted) {
				// At the default 5000 ms sleep, this warns about every five minutes per url.
				if (newTimes % 60 == 0) {
					warnAboutTries(newTimes, url, problem);
				}
				Thread.sleep(failureSleepPeriod);
			}
		}
	}

	/**
	 * Handles tracking of firstAttemptTime and issues appropriate diagnosis
	 * messages as well as throwing an appropriate exception for a failure.
	 */
	private void handleTimePeriods(String serviceInterface) {
		// Set once per instance, not per call, so both periods run from the first call ever made.
		if (firstAttemptTime < 0) {
			// Indicates that we've not ever been called, so let's
			// log the current time.
			firstAttemptTime = System.currentTimeMillis();
		}

		// Throw an exception if we've reached the final failure time period
		// and have not managed to go through without an error.
		if (!remoteCallCompleted
			&& System.currentTimeMillis() - firstAttemptTime > failurePeriod)
		{
			// Whole hours by integer division: 7,200,000 ms gives 2.
			throw new UnavailableServiceException(
				"The system attempted to find and access a service for interface '"
					+ serviceInterface + "' for " + (failurePeriod / 1000 / 60 / 60)
					+ " hours and was unsuccessful.");
		}

		// Issue the error only once, after the warning period has passed.
		if (!remoteCallCompleted
			&& !haveIssuedError
			&& System.currentTimeMillis() - firstAttemptTime > warningPeriod)
		{
			LOGGER.error(new StringBuilder()
				.append("#############################################################################################\n")
				.append("### Attempting to access service for interface '")
				.append(serviceInterface)
				.append("' for ")
				.append(warningPeriod / 1000 / 60 / 60)
				.append(" hours. #####\n")
				.append("### Please ensure that the process providing the service is starting. #######################\n")
				.append("### After ")
				.append((failurePeriod / 1000 / 60 / 60))
				.append(" hours, the service will be considered unavailable. ##############################\n")
				.append("#############################################################################################")
			.toString());
			// Logged at most once per instance.
			haveIssuedError = true;
		}
	}

	private void warnAboutTries(int tries, String requestFor, Throwable problem) {
		LOGGER.warn(new StringBuilder()
			.append("Have received ")
			.append(tries)
			.append(" failures while ")
			.append("trying to access an auto-discoverable service to satisfy request for '")
			.append(requestFor)
			.append("'. Please ensure that the application and/or process surfacing this interface is ")
			.append("still in the process of starting.")
		.toString());
		LOGGER.debug("Failure WARNing trackback:", problem);
	}

	protected Set<String> getAcceptsDropBoxKeyMethods() {
		return acceptsDropBoxKeyMethods;
	}

	/**
	 * This routine determines if the supplied method has an argument
	 * with <code>@DropBoxKey</code> annotation, or an argument whose class
	 * has a public method or field annotated with <code>@DropBoxKey</code>.
	 * @param method the supplied method
	 * @return <code>true</code> if the supplied method accepts a drop box key
	 * argument, <code>false</code> otherwise
	 */
	protected static boolean acceptsDropBoxKey(Method method) {

		// Check for presence of annotation on parameter.
		for (Annotation[] parmAnns : method.getParameterAnnotations()) {
			for (Annotation parmAnn : parmAnns) {
				if (DropBoxKey.class.isAssignableFrom(parmAnn.annotationType())) {
					return true;
				}
			}
		}

		// Check for presence of annotation on parameter class methods and fields
		for (Class<?> parmClass : method.getParameterTypes()) {
			// Only public members, inherited ones included, of the declared parameter type.
			for (Method m : parmClass.getMethods()) {
				if (m.isAnnotationPresent(DropBoxKey.class)) {
					return true;
				}
			}
			for (Field f : parmClass.getFields()) {
				if (f.isAnnotationPresent(DropBoxKey.class)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Function to return the drop box key of a method invocation. The first
	 * non-null argument annotated with <code>@DropBoxKey</code> is stringified
	 * and returned; otherwise the first non-null value of a public method or
	 * field annotated with <code>@DropBoxKey</code> on an argument's class is used.
	 * @param mi The <code>MethodInvocation</code> to process
	 * @return the dropbox key, or <code>null</code> if none is found
	 */
	protected static String getDropBoxKey(MethodInvocation mi) {
		Method method = mi.getMethod();

		Annotation[][] parmAnnsArr = method.getParameterAnnotations();
		// A method with no parameters never has a key.
		if (parmAnnsArr == null || parmAnnsArr.length == 0) {
			return null;
		}

		// Check for presence of annotation on parameter.
		Object[] argv = mi.getArguments();
		for (int i = 0; i<parmAnnsArr.length; i++) {
			Annotation[] parmAnns = parmAnnsArr[i];
			for (Annotation parmAnn : parmAnns) {
				if (DropBoxKey.class.isAssignableFrom(parmAnn.annotationType())) {
					// Assumes one argument per declared parameter. A null annotated argument falls
					// through to the next candidate.
					Object dropBoxKey = argv[i];
					if (dropBoxKey != null) {
						return dropBoxKey.toString();
					}
				}
			}
		}

		// Check for presence of annotation on parameter class methods and fields
		Class<?>[] argt = method.getParameterTypes();
		for (int i = 0; i < argt.length; i++) {
			if (argv[i] == null) {
				continue;
			}
			Class<?> parmClass = argt[i];
			for (Method m : parmClass.getMethods()) {
				if (m.isAnnotationPresent(DropBoxKey.class)) {
					// Invoked with no arguments on the argument object.
					Object dropBoxKey = ReflectionUtils.invokeMethod(m, argv[i]);
					if (dropBoxKey != null) {
						return dropBoxKey.toString();
					}
				}
			}
			for (Field f : parmClass.getFields()) {
				if (f.isAnnotationPresent(DropBoxKey.class)) {
					Object dropBoxKey = ReflectionUtils.getField(f, argv[i]);
					if (dropBoxKey != null) {
						return dropBoxKey.toString();
					}
				}
			}
		}

		return null;
	}
}
