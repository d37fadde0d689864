/*
 * Shows the details of one sale item read from the static VendasActivity.itemVenda, which must
 * already be set before this screen starts because onCreate reads every field from it. onCreate
 * fills the image, texts and formatted numbers, and shows or hides the optional rows (dimensions,
 * order code, option, alert) depending on the item's values. A one-shot pre-draw listener resizes
 * the image once layout has measured it. The screen closes through fechar_Click or menu_Click, and
 * only menu_Click reports RESULT_OK to the caller.
 */
package br.com.jalnevan.cadif;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class DetalhesVendaActivity extends Activity 
{
   @Override
   protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_venda);
        
        // Density is read once here and captured by the listener below, so the scaling factor
        // stays fixed for this screen instance.
        final double density = Utils.getDensity(this);		
         // Imagem
        Imagens imagens = new Imagens(this);
        
        ImageView imgProduto = (ImageView) findViewById(R.id.imgFigura);
        imgProduto.setImageDrawable(imagens.lerImagem(VendasActivity.itemVenda.getFiguraReduzida()));
      
        final ImageView imagem = imgProduto;
        
        ViewTreeObserver vto = imgProduto.getViewTreeObserver();
        // The measured size is known only after layout, so the resize waits for the first pre-draw
        // pass.
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
            	// The listener removes itself first, because setting new layout params starts
            	// another layout pass that would otherwise scale the image again.
            	imagem.getViewTreeObserver().removeOnPreDrawListener(this);
            	// Both measured dimensions are multiplied by density and rounded: a 100 x 80 view
            	// at density 1.5 gets params of 150 wide and 120 high.
            	int finalHeight = (int) Math.round(imagem.getMeasuredHeight() * density);
				int finalWidth = (int) Math.round(imagem.getMeasuredWidth() * density);
    							
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(finalWidth, finalHeight);
				params.gravity = Gravity.CENTER_HORIZONTAL;
    			imagem.setLayoutParams(params);  			                         
     			return true;
            }
        });
        
        
    	TextView txtDescricao = (TextView)findViewById(R.id.txtDescricao);
    	txtDescricao.setText(Html.fromHtml(VendasActivity.itemVenda.getDescricao()));
    	
    	LinearLayout linearDimensoes = (LinearLayout)findViewById(R.id.linearDimensoes);
    	TextView txtDimensoes = (TextView)findViewById(R.id.txtDimensoes);
    	// A dimensions text made only of blank space counts as empty, so the row is hidden in that
    	// case too.
    	if (VendasActivity.itemVenda.getDimensoes().trim().length() != 0)
    	{
    		linearDimensoes.setVisibility(View.VISIBLE);
    		txtDimensoes.setText(Html.fromHtml(VendasActivity.itemVenda.getDimensoes()));    		
    	}
    	else
    	{
    		linearDimensoes.setVisibility(View.GONE);
    	}

    	LinearLayout linearCodPedido = (LinearLayout)findViewById(R.id.linearCodPedido2);
    	TextView txtCodPedido = (TextView)findViewById(R.id.txtCodPedido);
    	// An order code of zero means no linked order; the text shown comes from getCodigoPedido,
    	// not from the number tested here.
    	if (VendasActivity.itemVenda.getCodPedido() == 0)
    	{
    		linearCodPedido.setVisibility(View.GONE);
    	}
    	else
    	{
    		linearCodPedido.setVisibility(View.VISIBLE);
    		txtCodPedido.setText(VendasActivity.itemVenda.getCodigoPedido());
    		
    	}
    	
    	TextView txtNomeCliente = (TextView)findViewById(R.id.txtNomeCliente);
    	txtNomeCliente.setText(VendasActivity.itemVenda.getNomeCliente());
    	
    	TextView txtCodigoProduto = (TextView)findViewById(R.id.txtCodigoProduto);    	
    	txtCodigoProduto.setText(VendasActivity.itemVenda.getCodigoProduto());
    	
    	NumberFormat format = NumberFormat.getIntegerInstance();
    	TextView txtQtde = (TextView)findViewById(R.id.txtQtde);
    	txtQtde.setText(format.format(VendasActivity.itemVenda.getQtde()));
    	
    	TextView txtUnidade = (TextView)findViewById(R.id.txtUnidade);
    	txtUnidade.setText(VendasActivity.itemVenda.getUnidade());
    	
    	// The pattern has no required integer digit, so 12.5 prints as 12.50 but 0.5 prints as
    	// .50, with the default locale's decimal sign.
    	format = new DecimalFormat(".00");
    	TextView txtPreco = (TextView)findViewById(R.id.txtPreco);
    	txtPreco.setText(format.format(VendasActivity.itemVenda.getPreco()));
    	
    	// The total is computed here, not stored: price 12.5 times quantity 3 gives 37.5, shown in
    	// Brazilian currency format as R$ 37,50.
    	format = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
    	TextView txtTotal = (TextView)findViewById(R.id.txtTotal);
    	txtTotal.setText(format.format(VendasActivity.itemVenda.getPreco() * VendasActivity.itemVenda.getQtde()));    	

    	LinearLayout linearOpcao = (LinearLayout)findViewById(R.id.linearOpcao);
    	TextView txtNomeOpcao = (TextView)findViewById(R.id.txtNomeOpcao);
    	if (VendasActivity.itemVenda.getCodOpcao() != 0)
    	{
    		linearOpcao.setVisibility(View.VISIBLE);
    		txtNomeOpcao.setText(VendasActivity.itemVenda.getNomeOpcao());
    	}
    	else
    	{
    		linearOpcao.setVisibility(View.GONE);
    	}
     	
    	LinearLayout linearAlerta = (LinearLayout)findViewById(R.id.linearAlerta);
    	TextView txtAlerta = (TextView)findViewById(R.id.txtAlerta);
    	// The alert row appears when either code is non-zero; when both are set, the error text
    	// wins and the response is ignored.
    	if ((VendasActivity.itemVenda.getErro() == 0) && (VendasActivity.itemVenda.getResposta() == 0) )
    	{    		
    		linearAlerta.setVisibility(View.GONE);
    	}
	    else
		{
	    	linearAlerta.setVisibility(View.VISIBLE);
	    	
	    	int erro = VendasActivity.itemVenda.getErro();
	    	int resposta = VendasActivity.itemVenda.getResposta();
	    	
	    	String mensagem = "";
	    	if (erro != 0)
	    	{	    		
	    		String[] erros = getResources().getStringArray(R.array.erros_transmissao);
	    		// The error code is used directly as an array index, so each code must fall within
	    		// the bounds of this string array.
	    		mensagem = erros[erro];    		
	    	}
	    	else if (resposta != 0)
	    	{	    		
	    		String[] respostas = getResources().getStringArray(R.array.respostas_transmissao);
	    		mensagem = respostas[resposta];
	    		// Response texts may carry a #QTDE# placeholder, which takes the item's returned
	    		// quantity; error texts get no substitution.
	    		mensagem = mensagem.replaceAll("#QTDE#", String.valueOf(VendasActivity.itemVenda.getRetqtde()));	    		
	    	}
    		    	
	    	txtAlerta.setText(mensagem);
		}
    					    	
    	TextView txtPago = (TextView)findViewById(R.id.txtPago);
    	// Only the unpaid case recolors the text to red; the paid case keeps the layout's color.
    	if (VendasActivity.itemVenda.isPago())
		{
			txtPago.setText(getResources().getString(R.string.pago));
		}
		else
		{
			txtPago.setText(getResources().getString(R.string.NaoPago));
			txtPago.setTextColor(Color.RED);
		}
    		
    }	 
	

	/**
	 * Finishes without setting a result, so the caller receives the default canceled result.
	 */
	public void fechar_Click(View v)
	{
		finish();
	}
	
	public void menu_Click(View v)
	{
		// An empty intent goes back with RESULT_OK; the caller tells this exit from fechar_Click
		// only by the result code.
		Intent resultData = new Intent();		
		setResult(Activity.RESULT_OK, resultData);
		finish();
	}
	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.detalhes_venda, menu);
		return true;
	}

	@Override
	public void onStart() {
	    super.onStart();
	    // Tracking starts and stops with onStart and onStop, so it follows the screen's visible
	    // lifetime.
	    EasyTracker.getInstance(this).activityStart(this);
	 }

	@Override
	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	 }
	
}
