/*
 * Runs as a worker task that asks a licensing server for a signed expiration time and sets the
 * service state to invalid when the license is refused. Each execute pass, once start has set the
 * running flag, forgets an expiration that has passed and, while none is known, runs checkSync
 * under the shared lock. If no conversions are running, the pass then blocks on the condition
 * until checkAsync signals it. failedAttempts is shared across checks, so repeated responses
 * without a status turn from retried IOExceptions into a license failure. stop sends an unregister
 * request only after start.
 */
package com.dallator.pdfreactor.webservice.subscription;

import com.dallator.pdfreactor.webservice.ServiceContext;
import com.dallator.pdfreactor.webservice.configuration.Configuration;
import com.dallator.pdfreactor.webservice.configuration.parameters.ThreadPoolSizeParameter;
import com.dallator.security.SecurityContext;
import com.dallator.util.webservice.ApplicationManager;
import com.dallator.util.webservice.State;
import com.dallator.util.webservice.parameters.ConfigurationParameter;
import com.dallator.util.webservice.task.Worker;
import com.dallator.util.webservice.task.WorkerTask;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

@WorkerTask(name = "License Enforcer")
public class LicenseEnforcer extends Worker
{
    /**
     * Sleep at the end of every execute pass (60 s), except after a pass that waited on the
     * condition.
     */
    private static final int checkIntervalMs = 60000;
    private static final int retryDelayMs = 10000;
    /**
     * Consecutive responses without a status before giving up: attempts 1 to 4 throw IOException
     * and are retried, the 5th throws LicenseException.
     */
    private static final int maxAttempts = 5;

    private static final String baseUrl = "http://licensing.example:3000/subscription";
    private static final String registerPath = "/register";
    private static final String unregisterPath = "/unregister";

    /**
     * Both stay null if URL construction fails, and create then refuses to build an instance.
     */
    private static final URL registerUrl;
    private static final URL unregisterUrl;

    private final Configuration configuration;
    /**
     * Thread pool size read once in the constructor and sent as "amount" with every request.
     */
    private final int amount;

    /**
     * Serialises checks and guards the condition; being reentrant, execute can hold it while
     * checkSync locks it again.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Counts consecutive negative-status responses and is reset only after a verified response.
     */
    private final AtomicLong failedAttempts = new AtomicLong(0);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Condition condition = lock.newCondition();

    private volatile Date lastCheck = new Date();
    /**
     * Null means a sync check is due; execute clears it once the time has passed.
     */
    private volatile Date tokenExpiration = null;

    static
    {
        URL url = null;
        URL url1 = null;
        try
        {
            url = SecurityContext.trusted().newURL(baseUrl + registerPath);
            url1 = SecurityContext.trusted().newURL(baseUrl + unregisterPath);
        }
        catch (MalformedURLException ignore)
        {
        }
        registerUrl = url;
        unregisterUrl = url1;
        System.out.println(registerUrl);
    }

    /**
     * Returns null after logging at SEVERE when the public key did not load or the register URL
     * could not be built, so callers must handle null.
     */
    public static LicenseEnforcer create(final ApplicationManager applicationManager)
    {
        if (SubscriptionSigner.keyLoaded && registerUrl != null)
        {
            return new LicenseEnforcer(applicationManager);
        }
        else
        {
            log(LicenseEnforcer.class, applicationManager, Level.SEVERE, "Could not initialize subscription manager");
            return null;
        }
    }

    private LicenseEnforcer(final ApplicationManager applicationManager)
    {
        super(applicationManager);
        this.configuration = (Configuration) applicationManager;
        // Assumes the application manager is also a Configuration and that a
        // ConfigurationParameter is registered under ThreadPoolSizeParameter.
        amount = ((ConfigurationParameter) applicationManager.getParameterManager().getParameters().get(ThreadPoolSizeParameter.class)).valueAsInteger();

    }

    /**
     * While running is false a pass only sleeps checkIntervalMs. InterruptedException from await
     * or sleep is passed to the caller.
     */
    @Override
    protected void execute() throws InterruptedException
    {
        // by default wait between checks
        // the wait is skipped after having been signalled
        long interval = checkIntervalMs;
        if (running.get())
        {
            final Date now = new Date();

            if (lastCheck.getTime() >= now.getTime())
            {
                // something went wrong in time shifting
            }
            lastCheck = now;

            // forget the token expiration once it has passed
            if (this.tokenExpiration != null && tokenExpiration.getTime() < new Date().getTime())
            {
                this.tokenExpiration = null;
            }

            if (tokenExpiration == null)
            {
                try
                {
                    lock.lock();
                    checkSync();
                }
                finally
                {
                    lock.unlock();
                }
            }

            if (!hasPendingConversions())
            {
                if (debug)
                {
                    log("No conversions. Waiting for new ones");
                }
                try
                {
                    lock.lock();
                    // await releases the lock while waiting; interval becomes 0 only once woken,
                    // so the next pass begins without sleeping.
                    condition.await();
                    interval = 0;
                }
                finally
                {
                    lock.unlock();
                }

                if (debug)
                {
                    log("Continuing...");
                }
            }
            else if (debug)
            {
                log("Server is still converting");
            }
        }
        Thread.sleep(interval);
    }

    public void start()
    {
        running.set(true);
    }

    public void stop()
    {
        if (running.get())
        {
            sendUnregister();
        }
    }

    /**
     * A LicenseException is logged, sets the state to INVALID and returns false. An IOException
     * waits retryDelayMs and then recurses. fetchExpiration throws IOException only while
     * failedAttempts is below maxAttempts, and each such throw raises the counter, so the
     * recursion is at most maxAttempts calls deep.
     */
    public boolean checkSync()
    {
        try
        {
            lock.lock();
            this.tokenExpiration = fetchExpiration();
            if (debug)
            {
                log("Token expiration: " + tokenExpiration);
            }
            return true;
        }
        catch (LicenseException | IOException e)
        {
            if (e instanceof LicenseException)
            {
                getLogger().severe(e.getMessage());
                ServiceContext.setState(State.INVALID);
                return false;
            }
            else if (e instanceof IOException)
            {
                // license service did not respond try again in a few seconds
                getLogger().warning(e.getMessage());
                try
                {
                    Thread.sleep(retryDelayMs);
                }
                catch (InterruptedException ignore)
                {
                    // An interrupt during the retry pause ends the check with false instead of
                    // retrying.
                    return false;
                }
                return checkSync();
            }
            else
            {
                return false;
            }
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Returns at once, without signalling, while any thread holds the lock. Otherwise it wakes one
     * execute pass waiting on the condition.
     */
    public void checkAsync()
    {
        if (lock.isLocked())
        {
            return;
        }
        try
        {
            lock.lock();
            condition.signal();
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * With no conversion manager this counts as idle, so execute goes on to wait on the condition.
     */
    private boolean hasPendingConversions()
    {
        if (configuration.getConversionManager() != null)
        {
            return configuration.getConversionManager().hasRunningTasks();
        }
        return false;
    }

    /**
     * Maps each outcome of one register request. A null response (signing failed) becomes a
     * LicenseException. A status above 200 becomes a LicenseException carrying the server's error
     * text. A negative status becomes an IOException or a LicenseException depending on the
     * counter. A bad signature becomes a LicenseException. Otherwise the body's expiration is
     * returned.
     */
    private Date fetchExpiration() throws LicenseException, IOException
    {
        if (debug)
        {
            log("License check");
        }
        if (!SubscriptionSigner.isKeyLoaded())
        {
            throw new LicenseException("Could not decrypt response from licensing server");
        }
        try
        {
            final Map<String, String> requestData = buildRequestData();
            final SubscriptionSigner.SubscriptionHttpClient client = new SubscriptionSigner.SubscriptionHttpClient(registerUrl);
            final SubscriptionSigner.SubscriptionResponse response = client.send(requestData);

            if (response == null)
            {
                throw new LicenseException("Cound not send subscription data");
            }

            final int statusCode = response.getStatusCode();
            final Map<String, String> body = response.getBody();

            if (debug)
            {
                log("Response: " + body);
            }

            // Status is tested above 200 before below 0: a 404 fails the license at once, while -1
            // goes to attempt counting.
            if (statusCode > 200)
            {
                if (debug)
                {
                    log("Status code: " + statusCode);
                }
                throw new LicenseException(response.getErrorMessage());
            }

            if (statusCode < 0)
            {
                long attempts = failedAttempts.incrementAndGet();
                String message = "Licensing server could not be reached (attempt " + attempts + " of " + maxAttempts + ")";
                if (attempts < maxAttempts)
                {
                    throw new IOException(message);
                }
                else
                {
                    throw new LicenseException(message);
                }
            }

            if (!response.isSignatureValid())
            {
                throw new LicenseException("Could not verify response from licensing server");
            }

            // reset the failed attempts;
            failedAttempts.set(0);
            return response.getExpiration();
        }
        catch (SubscriptionSigner.InvalidResponseException e)
        {
            // Raised when the body is missing or its expiration entry is not a number.
            throw new LicenseException("Invalid response from licensing server");
        }
    }

    /**
     * The response is ignored, including a null returned when signing fails.
     */
    private void sendUnregister()
    {
        final Map<String, String> requestData = buildRequestData();
        final SubscriptionSigner.SubscriptionHttpClient client = new SubscriptionSigner.SubscriptionHttpClient(unregisterUrl);
        client.send(requestData);
    }

    /**
     * A TreeMap iterates in sorted key order, so computeHmac builds its input in that order
     * whatever the insertion order. "date" is the current epoch milliseconds in decimal.
     */
    private Map<String, String> buildRequestData()
    {
        final Map<String, String> requestData = new TreeMap<>();
        requestData.put("amount", amount + "");
        requestData.put("serviceId", configuration.getId());
        requestData.put("license", configuration.getLicenseKey());
        requestData.put("date", new Date().getTime() + "");
        return requestData;
    }

    public static class LicenseException extends Exception
    {
        public LicenseException()
        {
        }

        public LicenseException(String message)
        {
            super(message);
        }
    }
}
