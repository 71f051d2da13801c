/*
 * Turns on Android StrictMode using reflection only, so this class compiles and loads where those
 * classes are missing. enableSafe loads the StrictMode class and its policy and builder classes,
 * then passes them to two helpers. Each helper builds a policy that detects all violations and
 * only logs them, then installs it. Exceptions are logged, not passed to the caller.
 */
package jp.ne.elvavio.helpers;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class StrictMode
{
    private static final String LOG_TAG = "elvavio-strictmode";

    /**
     * All five classes are loaded first, so a missing one stops setup before either policy is
     * installed; the thread policy is then set before the VM policy.
     */
    public static void enableSafe()
    {
        try
        {

            // The true argument runs static initializers on load, and the calling thread's context
            // class loader is used rather than this class's own loader.
            Class strictmode_class =
                Class.forName("android.os.StrictMode", true, Thread.currentThread().getContextClassLoader());

            Class thread_policy_class =
                Class.forName("android.os.StrictMode$ThreadPolicy", true, Thread.currentThread().getContextClassLoader());

            // Nested classes are looked up by binary name, with $ between the outer and inner
            // class names.
            Class thread_policy_builder_class =
                Class
                    .forName("android.os.StrictMode$ThreadPolicy$Builder",
                             true,
                             Thread.currentThread().getContextClassLoader());

            Class vm_policy_class =
                Class.forName("android.os.StrictMode$VmPolicy", true, Thread.currentThread().getContextClassLoader());

            Class vm_policy_builder_class =
                Class
                    .forName("android.os.StrictMode$VmPolicy$Builder",
                             true,
                             Thread.currentThread().getContextClassLoader());

            // Each helper catches its own exceptions, so a failure while installing the thread
            // policy still lets the VM policy be tried.
            setupThreadPolicy(strictmode_class, thread_policy_class, thread_policy_builder_class);

            setupVmPolicy(strictmode_class, vm_policy_class, vm_policy_builder_class);

            Log.i(LOG_TAG, "Strict mode enabled.");

        }
        catch (ClassNotFoundException e)
        {
            // Caught before the generic handler so a missing class gets its own message.
            Log.w(LOG_TAG, "Strict mode is not available on this platform.", e);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Unexpected problem in setting up strict mode.", e);
        }
    }

    private static void setupThreadPolicy(Class strictmode_class,
                                          Class thread_policy_class,
                                          Class thread_policy_builder_class)
    {
        try
        {

            // setThreadPolicy is found by its single parameter type, the ThreadPolicy class the
            // caller loaded.
            Method set_thread_policy_method = strictmode_class.getMethod("setThreadPolicy",
                                                                         new Class[]
                                                                         { thread_policy_class });

            Method detect_all_method = thread_policy_builder_class.getMethod("detectAll");

            Method penalty_log_method = thread_policy_builder_class.getMethod("penaltyLog");

            Method build_method = thread_policy_builder_class.getMethod("build");

            Constructor<?> thread_policy_builder_constructor = thread_policy_builder_class.getConstructor();

            Object thread_policy_builder = thread_policy_builder_constructor.newInstance();

            // Each builder call returns a builder, and that returned object is passed to the next
            // call, the same as new Builder().detectAll().penaltyLog().build().
            Object builder = detect_all_method.invoke(thread_policy_builder);

            builder = penalty_log_method.invoke(builder);

            Object thread_policy = build_method.invoke(builder);

            // setThreadPolicy is static, so reflection ignores the receiver passed here; the class
            // object only fills that slot.
            set_thread_policy_method.invoke(strictmode_class, thread_policy);
        }

        catch (NoSuchMethodException e)
        {
            // Also reached when the builder lacks a public no-argument constructor or one of the
            // chained methods.
            Log.w(LOG_TAG, "Strict mode is not available on this platform.", e);
        }
        catch (InstantiationException e)
        {
            Log.w(LOG_TAG, "Strict mode is not available on this platform.", e);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Unexpected problem in setting up strict mode.", e);
        }
    }

    /**
     * Same steps as setupThreadPolicy, applied to the VM-wide policy and builder classes passed
     * in.
     */
    private static void setupVmPolicy(Class strictmode_class, Class policy, Class builder_class)
    {
        try
        {

            Method set_vm_policy_method = strictmode_class.getMethod("setVmPolicy",
                                                                     new Class[]
                                                                     { policy });

            Method detect_all_method = builder_class.getMethod("detectAll");

            Method penalty_log_method = builder_class.getMethod("penaltyLog");

            Method build_method = builder_class.getMethod("build");

            Constructor<?> builder_constructor = builder_class.getConstructor();

            Object builder_instance = builder_constructor.newInstance();

            Object builder = detect_all_method.invoke(builder_instance);

            builder = penalty_log_method.invoke(builder);

            Object vm_policy = build_method.invoke(builder);

            // The receiver is ignored here too, since setVmPolicy is static.
            set_vm_policy_method.invoke(strictmode_class, vm_policy);

        }
        catch (NoSuchMethodException e)
        {
            Log.w(LOG_TAG, "Strict mode is not available on this platform.", e);
        }
        catch (InstantiationException e)
        {
            Log.w(LOG_TAG, "Strict mode is not available on this platform.", e);
        }
        catch (Exception e)
        {
            Log.w(LOG_TAG, "Unexpected problem in setting up strict mode.", e);
        }
    }
}
