// Stand-in for outside code: the library in com.ly.mybatis.mapperservice, which cannot be had here; it does real SQL through MyBatis-Plus. See README.md.
package com.ly.mybatis.mapperservice.util;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.TableInfo;
import com.baomidou.mybatisplus.core.metadata.TableInfoHelper;
import com.baomidou.mybatisplus.core.toolkit.LambdaUtils;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.model.Result;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.BeanUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.ResolvableType;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Saves, loads and deletes rows through the application's MyBatis-Plus mappers, and runs the
 * hooks of the {@link Interceptor} beans around them.
 */
public class MPSUtil {

    private static final String POST_HOOK = "postInsertOrUpdate";
    private static final String INJECT_HOOK = "inject";

    private static ApplicationContext context;

    public static void setApplicationContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static <T> T getBean(Class<T> type) {
        return context.getBean(type);
    }

    public static <T> Map<String, T> getBeansOfType(Class<T> type) {
        return context.getBeansOfType(type);
    }

    /**
     * Loads the row of that id, as the DTO its interceptor injects, or as the entity when nothing
     * is injected for it; a failed Result when there is no such row.
     */
    @SuppressWarnings("unchecked")
    public static <V> Result<V> detail(Class<?> entityClass, Serializable id) {
        Object row = mapper(entityClass).selectById(id);
        if (row == null) {
            return Result.fail();
        }
        return Result.success((V) toVos(entityClass, List.of(row), voClass(entityClass)).get(0));
    }

    /** The rows whose column is one of the values, as voClass. */
    public static <E, V> List<V> list(SFunction<E, ?> column, Collection<?> values, Class<V> voClass) {
        Class<?> entityClass = LambdaUtils.extract(column).getInstantiatedClass();
        List<E> rows = MPSUtil.<E>mapper(entityClass).selectList(new LambdaQueryWrapper<E>().in(column, values));
        return toVos(entityClass, rows, voClass);
    }

    /**
     * Saves the object and runs its post hooks in one transaction; any failure rolls all of it
     * back and gives a failed Result.
     */
    @SuppressWarnings("unchecked")
    public static <E> Result<E> insertOrUpdate(Object obj) {
        try {
            TransactionTemplate transaction = new TransactionTemplate(getBean(PlatformTransactionManager.class));
            return Result.success((E) transaction.execute(status -> save(obj)));
        } catch (RuntimeException e) {
            return Result.fail();
        }
    }

    /** Saves each object, with its hooks, inside the caller's transaction; a failure throws. */
    public static void insertOrUpdateBatch(Collection<?> objs) {
        objs.forEach(MPSUtil::save);
    }

    public static <E> boolean delete(Class<E> entityClass, Wrapper<E> wrapper) {
        try {
            MPSUtil.<E>mapper(entityClass).delete(wrapper);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Upsert: the row with the same id, or for a table without id the row with the same key
     * columns (every column whose where strategy is not NEVER), is replaced by this one.
     */
    private static Object save(Object obj) {
        Class<?> entityClass = entityClass(obj.getClass());
        Object entity = obj;
        if (!entityClass.isInstance(obj)) {
            entity = BeanUtils.instantiateClass(entityClass);
            BeanUtils.copyProperties(obj, entity);
        }
        TableInfo table = TableInfoHelper.getTableInfo(entityClass);
        BaseMapper<Object> mapper = mapper(entityClass);
        boolean inserted = (table.havePK()
                ? mapper.deleteById((Serializable) table.getPropertyValue(entity, table.getKeyProperty()))
                : mapper.delete(new QueryWrapper<>(entity))) == 0;
        mapper.insert(entity);
        Object interceptor = interceptor(entityClass);
        Interceptor annotation = interceptor == null ? null : annotation(interceptor);
        if (annotation != null && (inserted ? annotation.insert() : annotation.update())) {
            for (Method hook : hooks(interceptor, POST_HOOK, new String[0])) {
                if (hook.getParameterCount() == 2 && hook.getParameterTypes()[0].isInstance(obj)) {
                    ReflectionUtils.invokeMethod(hook, interceptor, obj, entity);
                }
            }
        }
        return entity;
    }

    /** A table entity is itself; a form XForm is saved as the table entity XEntity. */
    private static Class<?> entityClass(Class<?> type) {
        if (TableInfoHelper.getTableInfo(type) != null) {
            return type;
        }
        String name = type.getSimpleName().replaceAll("Form$", "Entity");
        return TableInfoHelper.getTableInfos().stream().<Class<?>>map(TableInfo::getEntityType)
                .filter(entityType -> entityType.getSimpleName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no table entity for " + type.getName()));
    }

    /** Copies the rows into voClass and runs the inject hooks on them, unless they are voClass. */
    @SuppressWarnings("unchecked")
    private static <V> List<V> toVos(Class<?> entityClass, List<?> rows, Class<V> voClass) {
        if (voClass.isAssignableFrom(entityClass)) {
            return (List<V>) rows;
        }
        List<V> vos = rows.stream().map(row -> {
            V vo = BeanUtils.instantiateClass(voClass);
            BeanUtils.copyProperties(row, vo);
            return vo;
        }).collect(Collectors.toList());
        Object interceptor = interceptor(entityClass);
        for (Method hook : injectHooks(interceptor)) {
            ReflectionUtils.invokeMethod(hook, interceptor, vos);
        }
        return vos;
    }

    /** The DTO class that the entity's inject hooks take, or the entity class when it has none. */
    private static Class<?> voClass(Class<?> entityClass) {
        return injectHooks(interceptor(entityClass)).stream()
                .<Class<?>>map(hook -> ResolvableType.forMethodParameter(hook, 0).getGeneric(0).resolve())
                .findFirst().orElse(entityClass);
    }

    private static List<Method> injectHooks(Object interceptor) {
        if (interceptor == null || !annotation(interceptor).inject()) {
            return List.of();
        }
        return hooks(interceptor, INJECT_HOOK, annotation(interceptor).injectOrder()).stream()
                .filter(hook -> hook.getParameterCount() == 1).collect(Collectors.toList());
    }

    /** Public methods named prefix*: those in first, in that order, then the rest by name. */
    private static List<Method> hooks(Object interceptor, String prefix, String[] first) {
        List<String> order = Arrays.asList(first);
        return Arrays.stream(ClassUtils.getUserClass(interceptor).getMethods())
                .filter(method -> method.getName().startsWith(prefix))
                .sorted(Comparator.comparingInt((Method method) -> {
                    int index = order.indexOf(method.getName());
                    return index < 0 ? order.size() : index;
                }).thenComparing(Method::getName))
                .collect(Collectors.toList());
    }

    private static Object interceptor(Class<?> entityClass) {
        return context.getBeansWithAnnotation(Interceptor.class).values().stream()
                .filter(bean -> annotation(bean).value() == entityClass).findFirst().orElse(null);
    }

    private static Interceptor annotation(Object interceptor) {
        return ClassUtils.getUserClass(interceptor).getAnnotation(Interceptor.class);
    }

    @SuppressWarnings("unchecked")
    private static <E> BaseMapper<E> mapper(Class<?> entityClass) {
        return (BaseMapper<E>) context.getBeanProvider(ResolvableType.forClassWithGenerics(BaseMapper.class, entityClass)).getObject();
    }
}
