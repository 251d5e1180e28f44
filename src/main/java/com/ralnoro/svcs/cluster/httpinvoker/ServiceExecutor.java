/*
 * Runs a remote service call through a load-balance policy, choosing a URL on each attempt and
 * retrying after transient, retryable or I/O errors. Until any call on this instance completes,
 * attempts are not counted, so retrying is bounded only by the deadlines in handleTimePeriods.
 * After that, maxTries bounds the loop and URLs that keep failing are removed from the policy. The
 * completion flag, first-attempt time and per-URL failure counts are instance state shared by
 * every executeService call, and a policy must be set before executing.
 */
package com.ralnoro.svcs.cluster.httpinvoker;

import com.ralnoro.svcs.cluster.balance.LoadBalancePolicyInterface;
import com.ralnoro.svcs.cluster.balance.ZeroResultsException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.HttpRetryException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.log4j.Logger;

public class ServiceExecutor {

	private static final Logger LOGGER = Logger.getLogger(ServiceExecutor.class);
	private static final int DEFAULT_MAX_TRIES = 100;
	private static final int DEFAULT_MAX_FAILURES = 25;

	private static int warningPeriod;
	private static int failurePeriod;

	static {		
		// The property is read in seconds and converted to milliseconds; the default 3600 gives
		// 3,600,000 ms.
		warningPeriod = Integer.getInteger("sas.auto.initial.warning.period", 3600) * 1000;
		// Values of 20 minutes or less are raised to 20 minutes: a property of 600 gives 600,000
		// ms, which is not above 1,200,000, so 1,200,000 is used.
		warningPeriod = warningPeriod > (1200 * 1000) ?  warningPeriod : (20 * 60 * 1000);
		// The failure deadline is twice the warning period, so two hours with the default.
		failurePeriod = (2 * warningPeriod);
	}
	
	/**
	 * Both sleep periods are in milliseconds because they are passed to Thread.sleep.
	 */
	private int failureSleepPeriod = Integer.getInteger("sas.auto.discovered.failure.sleep.period", 5000);
	private int zeroResultsSleepPeriod = Integer.getInteger("sas.auto.discovered.zero.results.sleep.period", 15000);

	private int maxTries = Integer.getInteger("sas.auto.discovered.max.tries", DEFAULT_MAX_TRIES);
	private int maxFailuresPerUrl = Integer.getInteger("sas.auto.discovered.max.failures", DEFAULT_MAX_FAILURES);

	private LoadBalancePolicyInterface lbPolicy;
	/**
	 * Set on this instance's first attempt and never reset, so both deadlines run from the first
	 * call rather than from each call.
	 */
	private long firstAttemptTime = -1;
	/**
	 * Becomes true on a success or a non-retryable error and never goes back; it switches from
	 * unbounded retrying to bounded retrying with URL removal.
	 */
	private boolean remoteCallCompleted = false;
	private boolean haveIssuedError = false;
	
	private Map<String, Integer> failureMap = new ConcurrentHashMap<String, Integer>();

	/**
	 * Sets the maximum number of attempts once a remote call has completed.
	 * @param t 
	 */
	public void setMaximumTries(int t) {
		this.maxTries = t;
	}

	public void setLoadBalancePolicy(LoadBalancePolicyInterface p) {
		this.lbPolicy = p;
	}

	public void setMaximumFailuresPerUrl(int m) {
		this.maxFailuresPerUrl = m;
	}

	/**
	 * Execute the given task.
	 * @param key
	 * @param serviceInterface the service interface name
	 * @param serviceCallback
	 * @throws Throwable if an error occurs and unable to recover.
	 */
	public void executeService(String key, String serviceInterface, ServiceCallback serviceCallback) throws Throwable {
		// Counts zero-result attempts within this call only, so a warning is logged on every 20th
		// one.
		int zeroResultsCounter = 0;
		for(int i = 0; i < maxTries; i++) {

			// Can throw UnavailableServiceException; it sits outside the try, so none of the
			// catches below see it.
			handleTimePeriods(serviceInterface);
			String url = null;
			try {
				url = (String) lbPolicy.choose(key);
				serviceCallback.callService(url);
				// Clears the URL's failure count, affirms it and sets the flag before returning;
				// the finally block then leaves i alone.
				remoteCallCompleted(key, url);
				return;
			} 
			catch (RetryableException e) {
				handleFailure(key, url, e);
			} 
			catch (ZeroResultsException e) {
				// Once any call has completed, an empty policy ends the loop at once and leads to
				// the IllegalStateException below.
				if(!remoteCallCompleted) {
					zeroResultsCounter++;
					if(zeroResultsCounter % 20 == 0) {
						warnAboutTries(zeroResultsCounter, serviceInterface, e);
					}
					// if no results are found, there really isn't anything we can do but sleep
					Thread.sleep(zeroResultsSleepPeriod);
				}
				else {
					break;
				}
			} 
			catch (SocketTimeoutException e) {
				// Timeouts and retry responses are only logged: nothing is counted against the URL
				// and the next attempt follows without sleeping.
				LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
			} 
			catch (ConnectTimeoutException e) {
				LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
			} 

            catch (HttpRetryException e) {
                LOGGER.info("Received an error perceived as transient for url, " + url + ".", e);
            }
			catch (InterruptedIOException e) {
				// This catch follows its SocketTimeoutException and ConnectTimeoutException
				// subclasses. The restored flag makes a later Thread.sleep in the failure or
				// zero-results path throw InterruptedException, which leaves the method because it
				// is raised inside a catch block.
				Thread.currentThread().interrupt();
			} 
			catch (IOException e) {
			    handleFailure(key, url, e);
			}
			catch (Throwable t) {
				// The service was reached, so the URL is affirmed and completion is marked before
				// the error goes back to the caller.
				remoteCallCompleted(key, url);
				throw t;
			}
			finally {
				if(!remoteCallCompleted) {
					// Undoes the loop increment so that attempts made before the first completion
					// never use up maxTries.
					i--;
				}
			}
		}

		// unless we returned above, an exception will be thrown
		throw new IllegalStateException("No services are available for: " + serviceInterface + ". Is a required process not started?");
	}

	private void remoteCallCompleted(String key, String url) {
		updateFailures(key, url);
		remoteCallCompleted = true;
	}

	private void updateFailures(String key, String url) {
		// A null URL means choose threw before picking one, so there is nothing to clear or
		// affirm.
		if(null != url) {
			failureMap.remove(url);
			lbPolicy.affirm(key, url);
		}
	}


	/**
	 * Once a call has completed, a URL whose count has reached maxFailuresPerUrl is removed from
	 * the policy. With 25, failures 1 to 25 store counts 1 to 25, and the 26th sees 25 and removes
	 * the URL. Before any completion, URLs are never removed; the count grows, a warning goes out
	 * on every 60th failure, and each failure sleeps failureSleepPeriod.
	 */
	private void handleFailure(String key, String url, Throwable problem) throws InterruptedException {
		int times = 0;
		Integer timesInteger = failureMap.get(url);
		if(null != timesInteger) {
			times = timesInteger.intValue();
		}

		if(times >= maxFailuresPerUrl && remoteCallCompleted) {
			LOGGER.warn("Received error when accessing: "+ url + ". Removing from service.", problem);
			lbPolicy.remove(key, url);
		} 
		else {
			times++;
			failureMap.put(url, times);
			if(!remoteCallCompleted) {
				if(times % 60 == 0) {
					warnAboutTries(times, url, problem);
				}
				Thread.sleep(failureSleepPeriod);
			}
		}
	}

	/**
	 * Until a remote call has completed, logs an error once the warning period has passed
	 * and throws once the failure period has passed.
	 * @param serviceInterface
	 */
	private void handleTimePeriods(String serviceInterface) {
		if(firstAttemptTime < 0) {
			firstAttemptTime = System.currentTimeMillis();
		}

		// Neither deadline check fires once a call has completed.
		if(!remoteCallCompleted && 
				(System.currentTimeMillis() - firstAttemptTime) > failurePeriod) {
			throw new UnavailableServiceException("The system attempted to find and access a " +
					"service for interface '" +
					serviceInterface + "' for " + (failurePeriod/1000/60/60) + " hours and was unsuccessful.");
		}

		if(!remoteCallCompleted &&
				!haveIssuedError && 
				(System.currentTimeMillis() - firstAttemptTime) > warningPeriod) {

			LOGGER.error(new StringBuilder()
			.append("#############################################################################################\n")
			.append("### Attempting to access service for interface '")
			.append(serviceInterface).append("' for ")
			.append((warningPeriod/1000/60/60)).append(" hours. #####\n")
			.append("### Please ensure that the process providing the service is starting. #######################\n")
			.append("### After ").append((failurePeriod/1000/60/60))
			.append(" hours, the service will be considered unavailable. ##############################\n")
			.append("#############################################################################################")
			.toString());

			// Ensures the banner is logged at most once per instance.
			haveIssuedError = true;
		}

	}

	/**
	 * requestFor is the interface name for zero-result warnings and the URL for per-URL failure
	 * warnings.
	 */
	private void warnAboutTries(int num, String requestFor, Throwable problem) {
		LOGGER.warn(new StringBuilder()
		.append("Have received ").append(num).append(" failures while ")
		.append("trying to access an auto-discoverable service to satisfy request for '").append(requestFor).append("'. ")
		.append("Please ensure that the application and/or process surfacing this interface is ")
		.append("still in the process of starting.")
		.toString(), problem);

	}

}
