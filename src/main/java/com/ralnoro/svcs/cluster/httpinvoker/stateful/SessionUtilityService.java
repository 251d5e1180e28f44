package com.ralnoro.svcs.cluster.httpinvoker.stateful;

import com.ralnoro.framework.services.config.dao.ServiceURLDAO;
import com.ralnoro.svcs.cluster.balance.StickyRandomPolicy;
import com.ralnoro.svcs.cluster.client.SessionUtilityServiceInterface;
import com.ralnoro.svcs.cluster.httpinvoker.AutoDiscoveredHttpService;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;
import com.ralnoro.svcs.remoting.httpinvoker.stateful.SessionUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.remoting.httpinvoker.HttpInvokerRequestExecutor;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Class that implements session keep-alives for the local session and any known
 * session targets.
 */
public class SessionUtilityService implements SessionUtilityServiceInterface, DisposableBean
{
	/**
	 * Static logger for this service.
	 */
	public static final Logger LOGGER = Logger.getLogger(SessionUtilityService.class);
	
    /**
     * HTTP invoker request executor delegate.
     */
	private HttpInvokerRequestExecutor executor;
	
	/**
	 * Configuration service used to read policy settings.
	 */
	private ConfigurationServiceInterface configService;
	
	/**
	 * Policy used to selectively invoke servers when doing the session keep-alive.
	 */
	private StickyRandomPolicy policy;
	
	/**
	 * Flag denoting whether or not the keep-alive service will use local keep alives.
	 */
	private boolean useLocalSessionHolder;
	
	/**
	 * Defaults to true, so the client's HTTP session is read unless this is turned off.
	 */
	private boolean useClientSession = true;
	
	/**
	 * Sets the {@link HttpInvokerRequestExecutor} that this service will use to invoke
	 * dynamically created services.
	 * @param executor
	 * 		an {@link HttpInvokerRequestExecutor}
	 */
	public void setExecutor(HttpInvokerRequestExecutor executor)
	{
		this.executor = executor;
	}
	
	/**
	 * Sets the configuration service used to respect related policy configurations.
	 * @param configService
	 * 		the {@link ConfigurationServiceInterface} for retrieving policy settings
	 */
	public void setConfigurationService(ConfigurationServiceInterface configService)
	{
		this.configService = configService;
	}
	
	/**
	 * Sets the policy command used to invoke servers as a single group.  If this is null, an
	 * instance will be created using the service URL DAO, if available.
	 * @param policy
	 * 		the {@link StickyRandomPolicy} command used to execute the session keep-alive on the
	 * 		available group of servers
	 */
	public void setStickyRandomPolicy(StickyRandomPolicy policy)
	{
		this.policy = policy;
	}
	
	/**
	 * Call back used to set a service URL DAO that will be used to create any default servers.  This
	 * will be ignored if a pre-defined policy object has already been set.
	 * @param serviceURLDAO
	 * 		a {@link ServiceURLDAO} used to retrieve the list of available servers
	 * 		
	 */
	public void setServiceURLDAO(ServiceURLDAO serviceURLDAO)
	{
		// If we weren't given a policy, go ahead and create one
		if (policy == null)
		{
			// Set the policy
			policy = new StickyRandomPolicy();
			// Setter order matters: a policy passed to setStickyRandomPolicy afterwards replaces
			// this one, but a policy set before this call makes the DAO ignored.
			policy.setServiceURLDAO(serviceURLDAO);
		}
	}
	
	/**
	 * Sets whether or not this service will use local session keep-alives.  
	 * @param useLocalSessionHolder
	 * 		true to ping the routes held by the local session route holder
	 */
	public void setUseLocalSessionHolder(boolean useLocalSessionHolder)
	{
		this.useLocalSessionHolder = useLocalSessionHolder;
	}

	public void setUseClientSession(boolean useClientSession) {
		this.useClientSession = useClientSession;
	}
	
	/**
	 * Retrieves keep-alive information from the current session.
	 * @param sessionTargets
	 * 		a map populated with keep alive targets per URI selection targets
	 * @return int
	 * 		an integer denoting the current session timeout value or zero if a session
	 * 		does not exist or client sessions are not used
	 */
	protected int discoverSessionTargets(MultiValueMap<URI, UUID> sessionTargets, boolean allowKeepAlives)
	{
		// 0 is also a non-negative timeout, so with no session it stays 0 through the later min
		// step: min(0, 1800) is 0.
		int remainingTime = 0;
		
		// When client sessions are off, no session targets are gathered and 0 is returned.
		if (useClientSession) {
			// Populate the session targets based on the client's HTTP session
			HttpSession session = SessionUtils.getSession(false);
			
			// If we're using a session, set it up by default (regardless of keep-alives)
			if (session != null)
			{
				// Find the session's timeout
				remainingTime = session.getMaxInactiveInterval();
				
				// Only fill in session targets if they have been enabled by policy (i.e. if the
				// service has ANY probability of accepting keep alive calls.
				if (allowKeepAlives)
				{
					// Now determine if this session has any session targets that were previously set
					Enumeration<String> attNames = session.getAttributeNames();
					
					// Iterate the list of attributes, attempting to detect those that represent
					// UUID instances
					while (attNames.hasMoreElements())
					{
						// The attribute name is a stringified UUID - convert it
						String attName = attNames.nextElement();
						UUID uuid = null;
						try
						{
							// Attributes whose names are not in UUID form throw here and are
							// skipped; only UUID-named String attributes become targets.
							uuid = UUID.fromString(attName);
						}
						catch (IllegalArgumentException ex)
						{
							// Swallow the exception - no UUID attribute was found, so we can continue
						}
						
						if (null != uuid)
						{
							// Now simply retrieve the attribute and convert it to a URI
							Object obj = session.getAttribute(attName);
							
							// If this is a string, convert it to a URI and add the target to the
							// session targets mapped by the UUID key
							if (obj instanceof String)
							{
								try
								{
									// Convert the attribute to a URI
									URI selectionTarget = new URI((String)obj);
									// Several UUID attributes may hold the same URI; all are kept
									// so that a failed ping can remove every one of them.
									sessionTargets.add(selectionTarget, uuid);
								}
								catch (URISyntaxException ex)
								{
									// Swallow the exception - no targeted server could be determined to configure
									// a selection target, but we can still continue on with the flow
								}
							}
						}
					}
				}
			}
		}
		
		// Return the remaining session time while processing server requests
		return remainingTime;
	}
	
	/**
	 * Encapsulates the process of executing a session check against the configured set of
	 * targeted servers.  Operationally, this iterates the list of servers and
	 * performs a session check on the local JVM (if appropriate) and any client-defined session
	 * targets.
	 * @param localTargets
	 * 		the set of local targets to execute a session check upon
	 * @param sessionTargets
	 * 		the client-assigned targets used by this service to execute a session check
	 * @param remainingTime
	 * 		the remaining session time for the current client session
	 */
	protected int performSessionCheck(Set<URI> localTargets,
									   MultiValueMap<URI, UUID> sessionTargets,
									   int remainingTime)
	{
		// Consolidate the local and targeted sessions in a consolidated set - this will be used
		// in order to account for any overlap that exists in cases where a target defined by the
		// client is also defined as an HTTP invoker-defined route target
		Set<URI> allTargets = new HashSet<URI>(localTargets.size() + sessionTargets.size());
		// The set removes duplicates, so a URI that is both a local route and a client target is
		// pinged once.
		allTargets.addAll(localTargets);
		allTargets.addAll(sessionTargets.keySet());
		
		// Only construct a service instance if targets are available
		if (!allTargets.isEmpty())
		{
			// Construct an instance of an HTTP invoker service that will be used in order
			// to execute the service maintenance
			AutoDiscoveredHttpService serviceFactory = new
				AutoDiscoveredHttpService(policy,
										  SessionUtilityServiceInterface.class.getName());

			// Ensure to set the max failures per URL so that any failures to ping targets within 
			// the policy will NOT cause a max failures error to be reported to the client
			serviceFactory.setMaximumFailuresPerUrl(1);
			
			// Ensure that the maximum tries is set to 1 so that at most, the framework will try each host 
			// one time and never for multiple retry iterations
			serviceFactory.setMaximumTries(1);
			
			// Now set the executor and initialize the service so that it is ready for use and keep a session
			// alive
			serviceFactory.setHttpInvokerRequestExecutor(executor);
			// Must follow the setters above so the service is built with the single-try limits and
			// this executor.
			serviceFactory.afterPropertiesSet();
			
			// Assemble the service to execute a ping against each URI server
			SessionUtilityServiceInterface sessionUtilityService =
				(SessionUtilityServiceInterface)serviceFactory.getObject();
			
			// Iterate all targets and simply call a ping on the local targets and those specified by
			// the client's session - failing ones are pruned
			for (URI target : allTargets)
			{
				// Reset the URI selection policy so that it targets the current server
				try
				{
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug("Attempting to set selection target and invoke SessionUtilityService for " + target);
					}
					
					// Set the selection target and ping the service immediately to ensure that the session
					// remains alive
					StickyRandomPolicy.setSelectionTarget(target);
					// Each target gets one try. On failure control goes to the catch below, and
					// remainingTime keeps its previous value.
					int timeout = sessionUtilityService.sessionCheck();
					
					// Debug log output
					if (LOGGER.isDebugEnabled())
					{
						LOGGER.debug(String.format("Max inactive session interval from '%s' is %d seconds", target, timeout));
					}
					
					// Keep track of the lowest session time returned from the available targets/servers;
					// if either the current or the previous session timeout value is < 0, take the maximum
					// instead, since a negative session timeout indicates that the session never times out
					if (timeout >= 0 && remainingTime >= 0)
					{
						// Both non-negative, so the shortest wins: 1800 and 600 give 600.
						remainingTime = Math.min(remainingTime, timeout);
					}
					else
					{
						// At least one is negative, so the larger wins: -1 and 900 give 900,
						// meaning a finite timeout replaces "never expires".
						remainingTime = Math.max(remainingTime, timeout);
					}
				}
				catch (Throwable t)
				{
					// Indicate in the logs that this exception was encountered
	                LOGGER.warn("Exception encountered while pinging " + target, t);
	                
	                // The session target should be removed from the session if it is present therein,
	                // as the failure indicates that it may be invalid
	                List<UUID> uuids = sessionTargets.get(target);
	                // Null when the target came only from the local route holder.
	                if (null != uuids && !uuids.isEmpty())
	                {
	                	if (LOGGER.isDebugEnabled())
	                	{
	                		LOGGER.debug("Attempting to remove target " + target + " from local session attributes");
	                	}
	                	
	                	// Get the session without creating a new one if none exists
	                	HttpSession session = SessionUtils.getSession(false);
	                	// The session is fetched again without creating one; if it has expired
	                	// meanwhile, nothing is removed.
	                	if (null != session)
	                	{
	                		// Remove all instances of the UUID attribute name representing the target
	                		for (UUID uuid : uuids)
	                		{
	                			// Attribute names are the UUID strings read in
	                			// discoverSessionTargets, so this drops every entry pointing at
	                			// the failed target.
	                			session.removeAttribute(uuid.toString());
	                		}
	                	}
	                }
	                
	                // If the target is a local route, then we should attempt to remove it from the local holder
	                if (localTargets.contains(target))
	                {
	                	if (LOGGER.isDebugEnabled())
	                	{
	                		LOGGER.debug("Attempting to remove target " + target + " from SessionRouteHolder");
	                	}
	                	
	                	// Only local routes are removed from the holder; client-only targets are
	                	// pruned from the session alone.
	                	SessionRouteHolder.removeUriIfPresent(target);
	                }
				}
				finally
				{
					// Remove the selection target
					StickyRandomPolicy.clearSelectionTarget();
				}
			}
		}
		
		return remainingTime;
	}

	/**
	 * Pings the known session targets to keep their sessions alive and returns the effective
	 * max inactive session interval in seconds.
	 */
	@Override
	public int sessionCheck()
	{
		// Determine whether or the framework will make use of local and/or client-defined session
		// targets
		Properties props = (configService != null ? configService.getSettings("SAS Application Infrastructure") : null);
		String allowKeepAlivesSetting = (props != null ? props.getProperty("Policy.AllowServiceKeepAlives") : null);
		// parseBoolean gives false for null or anything other than "true" in any case, so a
		// missing config service or setting turns keep-alives off.
		boolean allowKeepAlives = Boolean.parseBoolean(allowKeepAlivesSetting);
		
		// Assemble the set of targets that should be pinged
		Set<URI> localTargets = new HashSet<URI>();
		MultiValueMap<URI, UUID> sessionTargets = new LinkedMultiValueMap<URI, UUID>();
		
		// Retrieve the session keep-alive targets from the session, if available
		int remainingTime = discoverSessionTargets(sessionTargets, allowKeepAlives);
		// Local routes are pinged only when the policy allows keep-alives and the local holder is
		// enabled.
		if (allowKeepAlives && useLocalSessionHolder)
		{
			// Use the local routes as the targets for this ping out
			localTargets.addAll(SessionRouteHolder.getRoutes());
		}
		
		// Perform the session check against all available targets
        remainingTime = performSessionCheck(localTargets, sessionTargets, remainingTime);
		
		// Output some information to the debug level
		if (LOGGER.isDebugEnabled())
		{
			LOGGER.debug(String.format("Max inactive session interval is %d seconds", remainingTime));
		}
		
		// Return an integer denoting the session timeout
		return remainingTime;
	}

	/**
	 * Call back used to cleanup the resources used by this service upon destruction of the
	 * bean.  This ensures that the policy is destroyed accordingly.
	 */
	public void destroy() throws Exception
	{
		if (null != policy)
		{
			// The policy is destroyed whether it was injected or created from the DAO.
			policy.destroy();
		}
	}
}
