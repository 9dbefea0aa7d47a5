/*
 * postRequest stores the listener under a new request code, then either sends at once or queues
 * the request and starts bind(). onServiceConnected first registers resultListener with the
 * service, then sends the queue under the same lock. Results arrive on Binder threads through
 * resultListener and are matched to their listener by code. The listener is removed when it is
 * used, so each registered request gets one callback. service, binding and pendingRequests are
 * only touched under the instance lock, while listeners is a concurrent map because Binder threads
 * also read it.
 */
package com.evtanix.imsdk.ipc;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.evtanix.imsdk.ipc.exception.IpcExcption;
import com.evtanix.imsdk.ipc.listener.OnIpcActionListener;
import com.evtanix.imsdk.utils.HXIMLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 客户端到 IpcService 的连接: 绑定服务, 绑定完成前的请求先排队; 每个请求带一个请求码,
 * 服务端按请求码通过 IIpcActionListener 返回结果, 结果在主线程回调给请求的监听器
 */
public class IpcConnection {

    private final Context context;
    private final Class<? extends Service> serviceClass;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts at 1; getAndIncrement gives each request a distinct code even when callers race.
     */
    private final AtomicInteger nextRequestCode = new AtomicInteger(1);
    private final Map<Integer, OnIpcActionListener> listeners = new ConcurrentHashMap<>();
    /**
     * Each entry is {Integer requestCode, Bundle params}; onServiceConnected and bind read it back
     * with casts.
     */
    private final List<Object[]> pendingRequests = new ArrayList<>();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; while it is null, requests
     * are queued or failed.
     */
    private IIpcService service = null;
    /**
     * True from bind() until onServiceConnected or a failed bindService, and it stops a second
     * bind while one is pending.
     */
    private boolean binding = false;

    public IpcConnection(Context context, Class<? extends Service> serviceClass) {
        this.context = context;
        this.serviceClass = serviceClass;
    }

    public void postRequest(Bundle params, OnIpcActionListener listener) {
        postRequest(params, listener, true);
    }

    /**
     * @param bindIfNeeded 服务未绑定时是否绑定它; false 时未绑定的请求直接失败
     */
    public void postRequest(Bundle params, OnIpcActionListener listener, boolean bindIfNeeded) {
        // The listener is registered before anything is sent, so a result that comes back quickly
        // on a Binder thread still finds it.
        int requestCode = nextRequestCode.getAndIncrement();
        if (listener != null) {
            listeners.put(requestCode, listener);
        }
        IIpcService current;
        synchronized (this) {
            current = service;
            if (current == null) {
                // With bindIfNeeded false and no bind pending, the request fails at once; if a
                // bind is already pending, the request still waits in the queue.
                if (!bindIfNeeded && !binding) {
                    deliverFailure(requestCode, new IpcExcption(-1, new IllegalStateException("service not bound")));
                    return;
                }
                pendingRequests.add(new Object[]{requestCode, params});
                if (!binding) {
                    bind();
                }
                return;
            }
        }
        // The call is made outside the lock, so a slow onAction does not block other callers of
        // postRequest.
        send(current, requestCode, params);
    }

    private void bind() {
        // Reached only from postRequest, which already holds the instance lock.
        binding = true;
        HXIMLogger.get().debug("IpcConnection: bind " + serviceClass.getName(), null);
        Intent intent = new Intent(context, serviceClass);
        // When bindService returns false, no connection will follow, so every queued request fails
        // now instead of waiting.
        if (!context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
            binding = false;
            List<Object[]> failed = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
            for (Object[] request : failed) {
                deliverFailure((Integer) request[0], new IpcExcption(-1, new IllegalStateException("bind failed")));
            }
        }
    }

    private void send(IIpcService target, int requestCode, Bundle params) {
        try {
            target.onAction(requestCode, params);
        } catch (RemoteException e) {
            // A failed Binder call fails only this request, with code -1 and the RemoteException
            // as its cause.
            deliverFailure(requestCode, new IpcExcption(-1, e));
        }
    }

    private void deliverSuccess(int requestCode, final Bundle data) {
        final OnIpcActionListener listener = listeners.remove(requestCode);
        if (listener != null) {
            // Posting to the main looper means listeners run on the UI thread, whichever thread
            // delivered the result.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onSuccess(data);
                }
            });
        }
    }

    private void deliverFailure(int requestCode, final IpcExcption e) {
        final OnIpcActionListener listener = listeners.remove(requestCode);
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure(e);
                }
            });
        }
    }

    private final IIpcActionListener.Stub resultListener = new IIpcActionListener.Stub() {
        @Override
        public void onSuccess(int requestCode, Bundle data) {
            deliverSuccess(requestCode, data);
        }

        @Override
        public void onFailure(int requestCode, Bundle data) {
            // setClassLoader gives the Bundle the loader it needs to rebuild IpcExcption. With no
            // Bundle, or no "ipc_exception" entry, the listener receives null.
            IpcExcption e = null;
            if (data != null) {
                data.setClassLoader(IpcExcption.class.getClassLoader());
                e = (IpcExcption) data.getSerializable("ipc_exception");
            }
            deliverFailure(requestCode, e);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            HXIMLogger.get().debug("IpcConnection: onServiceConnected " + name, null);
            IIpcService connected = IIpcService.Stub.asInterface(binder);
            synchronized (IpcConnection.this) {
                binding = false;
                // setListener runs before service is set and the queue is sent, so the service has
                // its way back before any request reaches it. If setListener throws, the error is
                // logged and the requests are still sent.
                try {
                    connected.setListener(resultListener);
                } catch (RemoteException e) {
                    HXIMLogger.get().error("IpcConnection: setListener failed", e);
                }
                service = connected;
                for (Object[] request : pendingRequests) {
                    send(connected, (Integer) request[0], (Bundle) request[1]);
                }
                pendingRequests.clear();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            HXIMLogger.get().debug("IpcConnection: onServiceDisconnected " + name, null);
            synchronized (IpcConnection.this) {
                // Only service is cleared and binding stays false, so the next postRequest with
                // bindIfNeeded queues its request and calls bind() again.
                service = null;
            }
        }
    };
}
