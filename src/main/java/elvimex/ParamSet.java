package elvimex;

import java.io.BufferedWriter;
import java.io.LineNumberReader;
import java.util.LinkedHashMap;
import java.util.Map;

import WellaVan.Model;

/**
 * A named set of parameter values of a document, kept by symbol name.
 */
public class ParamSet {
  private Document doc;
  private String name = "";
  /** the values by symbol name */
  LinkedHashMap<String, Double> values = new LinkedHashMap<String, Double>();

  public ParamSet(Document d) {
    doc = d;
  }

  /** a set of the document's parameters: their values from the equations, or their current ones */
  public ParamSet(Document d, String name, boolean fromEquations) {
    this(d);
    this.name = name;
    Model model = d.getModel();
    for (int i = 0; i < d.get_nparms(); ++i) {
      parm_info p = d.get_parm_info(i);
      values.put(model.getname(p.symidx), fromEquations ? p.dfl : model.getparam(p.symidx));
    }
  }

  public String getName() { return name; }

  public void setName(String s) { name = s; }

  /** sets the document's parameters that the model still has to the set's values */
  public void apply() {
    Model model = doc.getModel();
    for (Map.Entry<String, Double> e : values.entrySet()) {
      int sym = model.findsym(e.getKey());
      if (sym >= 0 && model.isparam(sym)) model.setParam(sym, e.getValue());
    }
  }

  public void saveMe(BufferedWriter bw) throws Exception {
    bw.write("<ParamSet>\n");
    bw.write("<Name> " + name + "\n");
    for (Map.Entry<String, Double> e : values.entrySet())
      bw.write("<Param> " + e.getKey() + " " + e.getValue() + "\n");
    bw.write("</ParamSet>\n");
  }

  /** reads the lines after "<ParamSet>" up to "</ParamSet>" */
  public void loadMe(LineNumberReader br) throws Exception {
    while (true) {
      String line = br.readLine();
      if (line == null)
        throw new ParseException("" + br.getLineNumber());
      else if (line.startsWith("<Name> "))
        name = line.substring(7);
      else if (line.startsWith("<Param> ")) {
        int sp = line.lastIndexOf(' ');
        values.put(line.substring(8, sp), Double.parseDouble(line.substring(sp + 1)));
      }
      else if (line.startsWith("</ParamSet>"))
        break;
    }
  }
}
