/*
 * Builds JMX ObjectNames from dotted instrumentation names, and registers and looks up method
 * MBeans on the platform MBean server. A name is split on dots, and each part has characters other
 * than letters, digits, underscore and hyphen replaced. The leading parts become numbered keys and
 * the last part becomes the name key. Because registration, single lookup and prefix queries share
 * this key layout, a prefix query matches MBeans whose leading numbered keys equal the prefix
 * parts. Registration runs under one lock and falls back to a name quoted from the method
 * signature when the given name is empty or already registered.
 */
package com.elverel.instrumentation;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerInvocationHandler;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.OperationsException;

import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InstrumentationUtil {
    public static final String DEFAULT_JMX_DOMAIN = InstrumentationAspect.class.getPackage().getName();
    public static final String TYPE_METHODS = "methods";  //Method invocations
    public static final String TYPE_METERS = "meters";	//Incrementing action counts
    public static final String TYPE_GAUGES = "gauges"; //Current measurements e.g. number of threads
    public static final String TYPE_HISTOGRAMS = "histograms";  //Distribution statistics over a sliding window of values samples
    public static final String TYPE_COUNTERS = "counters";	//Logical inc/dec representations of e.g. counters buffers, workflows

    private static final Logger LOG = LoggerFactory.getLogger(InstrumentationUtil.class);
    private static final Pattern INVALID_NAME_PATTERN = Pattern.compile("[^a-zA-Z0-9_\\-]");
    private static final MBeanServer SERVER = ManagementFactory.getPlatformMBeanServer();
    private static final Object REGISTRATION_LOCK = new Object();

    private InstrumentationUtil() {}

    public static InstrumentedMethodMBean getMethodMBean(final String instrumentedName) {
        final ObjectName objectName = getMethodMBeanName(instrumentedName);
        // Returns null both for a name that yields no parts and for a name with no registered
        // MBean.
        if(objectName == null || !SERVER.isRegistered(objectName)) {
            return null;
        }
        return getMethodMBean(objectName);
    }
    
    //Returns the base domain name based on the provided metric type family
    public static String subdomain(final String name)
    {
    	return String.format("%s.%s", DEFAULT_JMX_DOMAIN, name);
    }

    /**
     * Expensive method to lookup method mbeans using JMX. There are
     * better ways, cheaper ways to keep track of AOP objects.
     * @param instrumentedPrefix prefix to filter all instrumented mbeans on
     * @return collection of mbeans matching prefix
     */
    public static Collection<InstrumentedMethodMBean> getMethodMBeans(final String instrumentedPrefix) {
        final Collection<InstrumentedMethodMBean> ret = new ArrayList<InstrumentedMethodMBean>();
        final List<String> parts = getNameParts(instrumentedPrefix);
        try {
            // For example, prefix "a.b" gives the pattern
            // com.elverel.instrumentation:type=methods,00=a,01=b,* where the trailing * lets other
            // keys such as name match. An empty prefix matches every method MBean.
            final Set<ObjectName> names = SERVER.queryNames(new ObjectName(buildMethodFilter(parts)), null);
            for(final ObjectName name : names) {
                ret.add(getMethodMBean(name));
            }
            return ret;
        } catch(MalformedObjectNameException e) {
            // Parts are reduced to letters, digits, underscore and hyphen, so the pattern is
            // expected to parse; the checked exception is turned into an error.
            throw new AssertionError(e);
        }
    }

    private static InstrumentedMethodMBean getMethodMBean(final ObjectName objectName) {
        // The proxy forwards InstrumentedMethodMBean calls to the server; false means it is not
        // built as a notification broadcaster.
        return MBeanServerInvocationHandler.newProxyInstance(SERVER, objectName, InstrumentedMethodMBean.class, false);
    }

    static ObjectName getMethodMBeanName(final String name) {
        return getMBeanName(DEFAULT_JMX_DOMAIN, TYPE_METHODS, name);
    }

    static ObjectName getMBeanName(final String domain, final String type, final String name) {
        final List<String> parts = getNameParts(name);
        // A name with no usable parts, such as "" or " . ", gives null, and the caller chooses a
        // fallback.
        if(parts.isEmpty()) {
            return null;
        }
        try {
            return new ObjectName(buildName(domain, type, parts));
        } catch(MalformedObjectNameException e) {
            throw new AssertionError(e);
        }
    }

    private static List<String> getNameParts(final String name) {
        final List<String> parts = new ArrayList<String>();
        // Example: " a.b c.. d$ " yields a, b-c and d-; the empty piece between the two dots is
        // dropped.
        for(final String part : name.split("\\.")) {
            final String trim = part.trim();
            if(!trim.isEmpty()) {
                parts.add(INVALID_NAME_PATTERN.matcher(trim).replaceAll("-"));
            }
        }
        return parts;
    }

    private static String buildName(final String domain, final String type, final List<String> parts) {
        // The parts list must not be empty. All parts except the last become numbered keys, so a
        // and b give domain:type=methods,00=a,name=b.
        final StringBuilder sb = buildPrefix(domain, type, parts.subList(0, parts.size() - 1));
        sb.append("name=").append(parts.get(parts.size() - 1));
        return sb.toString();
    }

    private static String buildMethodFilter(final List<String> parts) {
        final StringBuilder sb = buildPrefix(DEFAULT_JMX_DOMAIN, TYPE_METHODS, parts);
        sb.append("*");
        return sb.toString();
    }

    private static StringBuilder buildPrefix(final String domain, final String type, final List<String> parts) {
        final StringBuilder sb = new StringBuilder();
        sb.append(domain);
        sb.append(":type=").append(type).append(',');
        final int sz = parts.size();
        for(int i = 0; i < sz; ++i) {
            // Keys are zero-padded to two digits (00, 01, …); a part at index 100 or beyond gets a
            // three-digit key.
            sb.append(new DecimalFormat("00").format(i)).append('=').append(parts.get(i)).append(',');
        }
        return sb;
    }

    @SuppressWarnings("deprecation")
	static void registerJmx(final InstrumentedMethod metrics, final MethodSignature method, final String name) {
        final String methodSignature = method.toLongString();

        try {
            ObjectName mBeanName = getMethodMBeanName(name);
            // Under the lock, the isRegistered check and registerMBean act as one step among
            // callers of this method. When two methods share a name, the second therefore sees it
            // taken and switches to the fallback name.
            synchronized(REGISTRATION_LOCK) {
                if(mBeanName == null) {
                    LOG.warn("Invalid @Instrumented name '{}' for '{}'", name, methodSignature);
                    mBeanName = defaultMethodBeanName(methodSignature);
                }
                // For example, the same @Instrumented value on two methods sends the second one to
                // the signature-based name.
                if(SERVER.isRegistered(mBeanName)) {
                    LOG.warn("Already registered @Instrumented name '{}' for '{}'", name, methodSignature);
                    mBeanName = defaultMethodBeanName(methodSignature);
                }
                try {
                	LOG.info("Instrumenting '{}' as '{}'.", methodSignature, mBeanName.getCanonicalName());
                }
                catch(Exception e) {
                	
                }
                SERVER.registerMBean(metrics, mBeanName);
            }
        } catch(OperationsException | MBeanRegistrationException e) {
            // Registration failures are logged and not rethrown to the caller.
            LOG.error("Cannot register MBean for " + methodSignature, e);
        }
    }

    private static ObjectName defaultMethodBeanName(final String methodSignature) throws MalformedObjectNameException {
        // The signature contains parentheses and commas, so ObjectName.quote is needed for it to
        // be a legal key value.
        return new ObjectName(MessageFormat.format("{0}:type={1},name={2}",
                                DEFAULT_JMX_DOMAIN, TYPE_METHODS, ObjectName.quote(methodSignature)));
    }
}
