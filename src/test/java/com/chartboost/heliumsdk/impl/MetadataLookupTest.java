/*
 * Uses MultiTypeHolder in five roles, each picked by a different constructor. It resolves
 * qualified names from a string table and a name table, finds classes through a class loader, and
 * records method descriptors in a SignatureEnhancementStore. It also memoises a map lookup and
 * hands out ids per class across threads. Each test builds its own holder and shares no state with
 * the others.
 */
package com.chartboost.heliumsdk.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.chartboost.heliumsdk.impl.QualifiedNameEntry.Kind;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import kotlin.Unit;
import kotlin.jvm.JvmClassMappingKt;
import kotlin.jvm.functions.Function1;
import kotlin.reflect.KClass;
import org.junit.Test;

public class MetadataLookupTest {
    @Test
    public void resolvesQualifiedNames() {
        // Each name entry points at a string index and a parent entry index, with -1 for no
        // parent. For entry 3: "D", then parent 2 "C" (class), then 1 "b" and 0 "a" (packages).
        // Package parts are joined by "/" and class parts by ".", giving "a/b/C.D".
        StringTable strings = new StringTable(Arrays.asList("a", "b", "C", "D", "run$1", "Top"));
        QualifiedNameTable names = new QualifiedNameTable(Arrays.asList(
                new QualifiedNameEntry(0, -1, Kind.PACKAGE),
                new QualifiedNameEntry(1, 0, Kind.PACKAGE),
                new QualifiedNameEntry(2, 1, Kind.CLASS),
                new QualifiedNameEntry(3, 2, Kind.CLASS),
                new QualifiedNameEntry(4, 2, Kind.LOCAL),
                new QualifiedNameEntry(5, -1, Kind.CLASS)));
        MultiTypeHolder resolver = new MultiTypeHolder(strings, names);
        assertEquals("a/b/C.D", resolver.getQualifiedClassName(3));
        assertFalse(resolver.isLocalClassName(3));
        // Entry 4 has kind LOCAL and hangs off class C, so its name is "a/b/C.run$1" and it is
        // reported as local.
        assertEquals("a/b/C.run$1", resolver.getQualifiedClassName(4));
        assertTrue(resolver.isLocalClassName(4));
        assertEquals("Top", resolver.getQualifiedClassName(5));
    }

    @Test
    public void findsOnlyLoadableKotlinClasses() {
        MultiTypeHolder finder = new MultiTypeHolder(getClass().getClassLoader());
        FqName impl = new FqName("com.chartboost.heliumsdk.impl");
        // The relative name holds a dot for the nested class, and the holder resolves it to the
        // loaded TypeAttributeSet.Companion class.
        ClassLookupResult nested = finder.findClass(new ClassIdentifier(impl, new FqName("TypeAttributeSet.Companion")));
        assertSame(TypeAttributeSet.Companion.class, nested.kotlinClass.klass);
        assertEquals(19, nested.kind);
        assertNull(finder.findClass(new ClassIdentifier(impl, new FqName("NoSuchClass"))));
        // java.lang.String is loadable through this class loader, yet the lookup still returns
        // null.
        assertNull(finder.findClass(new ClassIdentifier(new FqName("java.lang"), new FqName("String"))));
    }

    @Test
    public void storesMethodDescriptorsByClassNameAndSignature() {
        SignatureEnhancementStore store = new SignatureEnhancementStore();
        MultiTypeHolder strings = new MultiTypeHolder(store, "java/lang/String");
        strings.addMethodDescriptor("toString", f -> {
            f.returns("java/lang/String");
            return Unit.INSTANCE;
        });
        strings.addMethodDescriptor("indexOf", f -> {
            f.parameter("java/lang/String");
            f.parameter("I");
            f.returns("I");
            return Unit.INSTANCE;
        });
        // A second entry for the same name and signature. The key order checked below stays
        // toString, indexOf, so the replacement keeps its first position.
        strings.addMethodDescriptor("toString", f -> {
            f.returns("java/lang/String", NullabilityQualifier.NOT_NULL);
            return Unit.INSTANCE;
        });
        assertEquals(Arrays.asList("java/lang/String.toString()Ljava/lang/String;", "java/lang/String.indexOf(Ljava/lang/String;I)I"),
                new ArrayList<>(store.signatures.keySet()));
        // The later "toString" replaced the earlier one.
        assertEquals(NullabilityQualifier.NOT_NULL,
                store.signatures.get("java/lang/String.toString()Ljava/lang/String;").returnInfo.qualifiers.get(0));
    }

    @Test
    public void computesEachStateOnce() {
        AtomicInteger reads = new AtomicInteger();
        // Counts every get so the test can see how often the backing map is really read.
        Map<String, String> states = new HashMap<String, String>() {
            @Override
            public String get(Object key) {
                reads.incrementAndGet();
                return super.get(key);
            }
        };
        states.put("javax.annotation", "strict");
        // The secondary field holds the memoising function, hence the cast.
        Function1<Object, Object> lookup = (Function1<Object, Object>) new MultiTypeHolder(states).secondary;
        assertEquals("strict", lookup.invoke("javax.annotation"));
        assertEquals("strict", lookup.invoke("javax.annotation"));
        assertNull(lookup.invoke("androidx.annotation"));
        assertNull(lookup.invoke("androidx.annotation"));
        // Four lookups but only two map reads, one per distinct key. The null result for the
        // missing key is cached as well.
        assertEquals(2, reads.get());
    }

    @Test
    public void givesOneIdPerClassAcrossThreads() throws InterruptedException {
        // Sixteen threads each ask for ids of the same three classes at once.
        MultiTypeHolder ids = new MultiTypeHolder(24);
        List<KClass<?>> classes = Arrays.asList(JvmClassMappingKt.getKotlinClass(String.class),
                JvmClassMappingKt.getKotlinClass(Integer.class), JvmClassMappingKt.getKotlinClass(List.class));
        List<List<Integer>> seen = Collections.synchronizedList(new ArrayList<>());
        List<Thread> threads = new ArrayList<>();
        for (int i = 0; i < 16; i++) {
            threads.add(new Thread(() -> {
                List<Integer> got = new ArrayList<>();
                classes.forEach(c -> got.add(ids.getOrComputeId(c)));
                seen.add(got);
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        assertEquals(16, seen.size());
        // Every thread saw the identical list, so each class got exactly one id. The next line
        // checks that the ids used are 0, 1 and 2.
        assertEquals(1, new HashSet<>(seen).size());
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(seen.get(0)));
    }
}
