/*
 * Base for a source of beans that keeps them in two maps, one keyed by bean name and one by class
 * name, which subclasses fill in init. The lookups read the maps directly. getBeans copies the
 * name map's values into a new list in HashMap order, and destroy empties both maps.
 */
package org.torraro.ywt.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

public abstract class ABeanHandler
{
   protected Map<String, ABean> beansClassesMap =
                                                new HashMap<String, ABean>();

   protected Map<String, ABean> beansNameMap = new HashMap<String, ABean>();

   public abstract void init(ServletContext context);

   protected final void clearMaps()
   {
      this.beansClassesMap.clear();
      this.beansNameMap.clear();
   }

   public void destroy()
   {
      this.clearMaps();
   }

   public final ABean getBeanByClassname(final String classname)
   {
      return this.beansClassesMap.get(classname);
   }

   public final ABean getBeanByName(final String name)
   {
      return this.beansNameMap.get(name);
   }

   public final List<ABean> getBeans()
   {
      final List<ABean> beans = new ArrayList<ABean>();

      for (final Map.Entry<String, ABean> entry : this.beansNameMap.entrySet())
      {
         beans.add(entry.getValue());
      }
      return beans;
   }

}
