/*
 * Renders ProdutosVO rows for a ListView, recycling row views through a ViewHolder stored as each
 * view's tag. Each bind fills the code, short description, pt-BR currency price and thumbnail,
 * then waits for the first measure to scale the thumbnail by the screen density. The row buttons
 * start a purchase through Comprar, open DisponibilidadeActivity when the device is connected, or
 * share a product link when the Session holds a client code. Listeners are reattached on every
 * bind, so a recycled row always acts on its current product.
 */
package br.com.jalnevan.cadif;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

public class ProdutosAdapter extends BaseAdapter {
	private List<ProdutosVO> lista;
	private Context ctx;
	private double density;
	private String figuraReduzida;

	public ProdutosAdapter(Context ctx, List<ProdutosVO> produtos) {
		this.lista = produtos;
		this.ctx = ctx;
		// Density is read once here and reused for every row's image sizing.
		this.density = Utils.getDensity(ctx);
	}


	public int getCount() {
		return lista.size();
	}

	public Object getItem(int position) {
		return lista.get(position);
	}

	/**
	 * The id is just the position, not the product code; callers fetch the ProdutosVO through
	 * getItem.
	 */
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder;
		LayoutInflater inflater; 
		inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflation and the findViewById lookups happen only for a new row. Recycled rows reuse
		// the cached holder from the tag.
		if (view == null) {
			view = inflater.inflate(R.layout.produtos, null);

			holder = new ViewHolder();
			holder.txtCodigo = (TextView) view.findViewById(R.id.txtCodigo);
			holder.imgProduto = (ImageView) view.findViewById(R.id.imgProduto);
			holder.txtDescricaoResumida = (TextView) view.findViewById(R.id.txtDescricao);
			holder.txtPreco = (TextView) view.findViewById(R.id.txtPreco);
			holder.btComprar = (Button) view.findViewById(R.id.btComprar);
			holder.imgEstoque = (ImageView) view.findViewById(R.id.imgEstoque);
			holder.imgCompartilhar = (ImageView) view.findViewById(R.id.imgCompartilhar);
			holder.lFoto = (LinearLayout) view.findViewById(R.id.lFoto);
			
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		final ProdutosVO produtoVO = lista.get(position);
		final ViewHolder finalHolder = holder;
		if (produtoVO != null) {
			String codigo = produtoVO.getCodigo();
			String descricaoResumida = produtoVO.getDescricaoResumida();
			// Overwritten on every bind, so the field holds the image name of the most recently
			// bound row.
			figuraReduzida = produtoVO.getFiguraReduzida();
			Locale ptBr = new Locale("pt", "BR");
			// Formats in Brazilian reais with comma decimals, e.g. 12.5 becomes R$ 12,50.
			NumberFormat formato = NumberFormat.getCurrencyInstance(ptBr);
			String preco = formato.format(produtoVO.getPrecoRevenda());
			Log.e(codigo, preco);
			
			Imagens imagens = new  Imagens(this.ctx);
			holder.imgProduto.setImageDrawable(imagens.lerImagem(figuraReduzida));
			holder.imgProduto.setContentDescription(descricaoResumida);

			// Resets to wrap_content so the measure below starts from the image's natural size.
			// Without this, a recycled row would be scaled again from its already scaled size,
			// compounding each time.
			LinearLayout.LayoutParams originalImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			holder.imgProduto.setLayoutParams(originalImageParams);
			
			// Após a medição, redimensiona a imagem conforme a densidade da tela
			ViewTreeObserver vto = holder.imgProduto.getViewTreeObserver(); 
			vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			    public boolean onPreDraw() {
			    	// Removed first so the scaling runs once per bind instead of on every draw
			    	// pass.
			    	finalHolder.imgProduto.getViewTreeObserver().removeOnPreDrawListener(this);
			        // With a measured 100x80 and density 1.5, the image becomes 150x120 with
			        // margins left 15, right 10 and bottom 10 (10.5 truncated by the int cast).
			        int finalHeight = (int) Math.round(finalHolder.imgProduto.getMeasuredHeight() * density); 
			        int finalWidth = (int) Math.round(finalHolder.imgProduto.getMeasuredWidth() * density);
			        
			        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(finalWidth, finalHeight);
			        params.setMargins((int)(10.0 * density), 0, (int)(7.0 * density), (int)(7.0 * density));
			        finalHolder.imgProduto.setLayoutParams(params);
			        
			        // Returning true lets the current draw pass continue with the new params.
			        return true; 
			    }
			});

			holder.txtCodigo.setText(codigo);
			holder.txtDescricaoResumida.setText(descricaoResumida);
			holder.txtPreco.setText(preco);

			// A focusable button inside a ListView row blocks the row's item click, so focus is
			// disabled to keep both clicks working.
			holder.btComprar.setFocusable(false);
			holder.btComprar.setFocusableInTouchMode(false);
			holder.btComprar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Comprar comprar = new Comprar(ctx);

					comprar.comprarProduto(produtoVO.getCod());
				}
			});
			
			holder.imgEstoque.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Availability is opened only when Utils reports a connection; otherwise an
					// alert is shown instead.
					if(Utils.isConnected(ctx)) {
						Intent intent = new Intent(ctx, DisponibilidadeActivity.class);
						intent.putExtra("codProduto", produtoVO.getCod());
						ctx.startActivity(intent);
					}
					else {
						Mensagens msg = new Mensagens(ctx);
						msg.MsgOK(ctx.getResources().getString(R.string.alerta), ctx.getResources().getString(R.string.msgConexao));
					}
				}
			});
			
			// Sharing needs a nonzero client code from Session, and that code is embedded in the
			// shared link path next to the product's cod.
			if (Session.getCodCliente(ctx) != 0) {
				holder.imgCompartilhar.setVisibility(ImageView.VISIBLE);
				
				holder.imgCompartilhar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {					
						Compartilhar c = new Compartilhar(ctx);
						c.setText("Conheça os mais lindos folheados do mercado.\n" + produtoVO.getDescricaoResumida() + "\nhttp://www.loja.example/" + Session.getCodCliente(ctx) + "/detalhes_prod.asp?id=" + String.valueOf(produtoVO.getCod()));
						c.compartilhe();
					}
				});
			}
			else 
				holder.imgCompartilhar.setVisibility(ImageView.GONE);
			
		}

		return view;
	}
	
	
	/**
	 * Caps the width at 85% of lFoto's width minus 14 px of margins, and at 60% of the image
	 * width. With lFoto at 200 and the image at 300, the cap is round(186 * 0.85) = 158 against
	 * 180, so the width is 158.
	 */
	private void dimensionarImagem(ImageView imgProduto, LinearLayout lFoto) {		
		int maxWidth, imgMeasuredWidth, finalWidth;
		int leftMargin = 7, rightMargin = 7;
		maxWidth = (int)Math.round((lFoto.getMeasuredWidth() - leftMargin - rightMargin) * 0.85);
		imgMeasuredWidth = (int)Math.round(imgProduto.getMeasuredWidth() * 0.6);
		
		finalWidth = (imgMeasuredWidth > maxWidth ? maxWidth : imgMeasuredWidth);

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(finalWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
		imgProduto.setLayoutParams(params);
	}
	
	
	/**
	 * Caches row subviews so recycled rows skip repeated findViewById lookups.
	 */
	private static class ViewHolder {
		ImageView imgProduto;
		ImageView imgEstoque;
		ImageView imgCompartilhar;
		TextView txtCodigo;
		TextView txtDescricaoResumida;
		TextView txtPreco;
		Button btComprar;
		LinearLayout lFoto; 
	}
}
