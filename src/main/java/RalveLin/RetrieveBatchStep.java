/*
 * Navigates to the first input location when it is not blank, then returns page 0 of a new
 * QueryStep unchanged.
 */
package RalveLin;

class RetrieveBatchStep extends AbstractStep
{
   @Override
   protected void cleanup() throws Exception {}

   @Override
   protected StepResult process(StepResult result) throws Exception {
      return result;
   }

   @Override
   protected StepResult fetch() throws Exception 
   {
      String location = request.getInputs().next();

      if (!StringUtil.isBlank(location)) {
         Navigation.navigate(location, false);
      }
     
      return new QueryStep(context, null).page(0).run();
   }
}
