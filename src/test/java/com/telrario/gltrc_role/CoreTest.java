/*
 * Robolectric tests of two core pieces. The first is a result receiver that is written to a Parcel
 * and read back, whose callback still reaches the original onReceiveResult both directly and
 * through a binder proxy. The second is a directed graph whose topological sort puts each node's
 * edge targets before it and throws on a cycle.
 */
package com.telrario.gltrc_role;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Bundle;
import android.os.Parcel;

import app.graph.DirectedGraph;
import app.result.ParcelableResultReceiver;
import app.result.ResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    @Test
    public void resultReachesTheReceiverInProcessAndThroughTheProxy() throws Exception {
        List<String> received = new ArrayList<>();
        Parcel empty = Parcel.obtain();
        ParcelableResultReceiver receiver = new ParcelableResultReceiver(empty) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                received.add(resultCode + " " + (resultData == null ? null : resultData.getString("car")));
            }
        };
        Parcel parcel = Parcel.obtain();
        receiver.writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        ParcelableResultReceiver copy = ParcelableResultReceiver.CREATOR.createFromParcel(parcel);
        Bundle data = new Bundle();
        data.putString("car", "25-12345");
        copy.callback.onResultReceived(200, data);

        new ResultCallback.ResultCallbackStub.ResultCallbackProxy(copy.callback.asBinder()).onResultReceived(401, data);
        new ResultCallback.ResultCallbackStub.ResultCallbackProxy(copy.callback.asBinder()).onResultReceived(404, null);
        // All three calls reach the original anonymous receiver in call order, and the null bundle
        // prints as null without throwing.
        assertEquals(Arrays.asList("200 25-12345", "401 25-12345", "404 null"), received);
    }

    @Test
    public void graphSortsDependenciesFirstAndRefusesACycle() {
        DirectedGraph<String> graph = new DirectedGraph<>();
        for (String node : new String[]{"a", "b", "c", "d"}) graph.addNode(node);
        graph.addEdge("a", "b");
        graph.addEdge("b", "c");
        graph.addEdge("d", "c");
        // Edges point from a node to what it depends on: a needs b, b needs c, and d needs c. So
        // c, b and a come first, and d adds only itself because c is already placed.
        assertEquals(Arrays.asList("c", "b", "a", "d"), graph.topologicalSort());
        // The edge from c to a closes the loop a, b, c, a, so no order exists.
        graph.addEdge("c", "a");
        try {
            graph.topologicalSort();
            fail("a cycle was sorted");
        } catch (RuntimeException e) {
            assertEquals("This graph contains cyclic dependencies", e.getMessage());
        }
    }
}
